package com.mimeno.jcross.generator;

import com.mimeno.jcross.UApp;
import com.mimeno.util.Util;
import app.gfx.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class CrosswordGenerator
{
    private GenParams params;
    private GameData.BoardState board;
    private GameData.Level level;
    private GameData.Area[] areas;
    private int width;
    private int height;
    private int roomCount;
    private int depth;
    private Room startRoom;
    private Room exitRoom;
    private Util.Point startPoint;
    private boolean initialized;
    private boolean completed;
    private Room currentRoom;
    private Util.LcgRandom random;

    // GenParams — параметры генерации, задаются через конструктор, setK() и configure().

    public static class GenParams
    {
        boolean bounded;  // выставляется в true вызовом configure()
        int extraStart;
        int extraSize;
        public int gapCount;
        int extraA;
        int extraB;
        int extraC;

        // значения по умолчанию:
        public int minLen = 3;
        public int maxLen = 11;
        public int corridorMax = 15;
        public int maxAttempts = 99;
        public int iterations = 1000;
        public int branchLimit = 4;
        public int doorChance = 2;
        public int heroTurns = 2;
        public int crossLimit = 3;

        public int width;
        public int height;
        public int minBlack;
        public int maxBlack;
        public int difficulty;
        public int budget;

        GenParams(int w, int h, int minBlack, int maxBlack, int difficulty, int budget)
        {
            this.width = w;
            this.height = h;
            this.minBlack = minBlack;
            this.maxBlack = maxBlack;
            this.difficulty = difficulty;
            this.budget = budget;
        }

        /**
         * Only iterations changes. All other defaults are kept.
         */
        GenParams setK(int iters)
        {
            this.iterations = iters;
            return this;
        }

        GenParams configure(int extraStart, int extraSize, int extraA, int extraB, int extraC,
                                             int doorChance, int heroTurns, int crossLimit, int gapCount)
        {
            this.extraStart = extraStart;
            this.extraSize = extraSize;
            this.extraA = extraA;
            // bounded is set only here. A GenParams built by the constructor alone keeps bounded
            // false and the extra* fields at 0.
            this.bounded = true;
            this.extraB = extraB;
            this.extraC = extraC;
            this.doorChance = doorChance;
            this.heroTurns = heroTurns;
            this.crossLimit = crossLimit;
            this.gapCount = gapCount;
            return this;
        }
    }

    // Graph — adjacency list, представленный как ArrayList<TreeSet> (соседи хранятся отсортированными).

    private static class Graph
    {
        public ArrayList adjacency;  // adjacency.get(nodeId) = TreeSet соседей

        Graph(int nodeCount)
        {
            // Node ids are list indices and must be in 0..nodeCount-1. No nodes are added later.
            this.adjacency = new ArrayList(nodeCount);
            for (int i = 0; i < nodeCount; i++)
                adjacency.add(new TreeSet());
        }

        // очистить все adjacency сеты (без уничтожения объектов)
        void clear2()
        {
            // The sets are reused, so node count and list identity stay the same. Only the edges
            // go.
            for (int i = 0; i < adjacency.size(); i++)
                ((TreeSet)adjacency.get(i)).clear();
        }

        // добавить ребро from ↔ to в обе стороны
        void addEdge(int from, int to)
        {
            ((TreeSet)adjacency.get(from)).add(Integer.valueOf(to));
            ((TreeSet)adjacency.get(to)).add(Integer.valueOf(from));
        }

        // проверить наличие ребра
        boolean hasEdge(int from, int to)
        {
            // addEdge always writes both directions, so either lookup alone finds edges made
            // through it. The second test also covers one-sided entries.
            return ((TreeSet)adjacency.get(from)).contains(Integer.valueOf(to))
                    || ((TreeSet)adjacency.get(to)).contains(Integer.valueOf(from));
        }

        // удалить ребро: текущий элемент через итератор, обратную связь — из сета узла from
        void removeEdge(Iterator node, int from, int to)
        {
            // The iterator must already be on an element (next() called), or remove() throws. This
            // call drops one direction of the edge. The line below drops the mirror entry from the
            // set of node from.
            node.remove();
            // addEdge(n, n) stores a single entry, because the TreeSet ignores the duplicate.
            // Removing it again would do nothing.
            if (from == to)  // самопетля — второй записи нет
                return;
            ((TreeSet)adjacency.get(from)).remove(Integer.valueOf(to));
        }
    }

    // TileSpec — описание размещаемого объекта: три числа, набор флагов и необязательные веса.

    private static class TileSpec
    {
        boolean required;
        boolean unique;
        boolean nearWall;
        boolean inCenter;
        boolean blocking;
        boolean hidden;
        Util.WeightedPairs weights;
        int kind;
        int minCount;
        int maxCount;

        TileSpec(int kind, int minCount, int maxCount)
        {
            this.kind = kind;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }

        TileSpec setNearWall() { this.nearWall = true; return this; }
        TileSpec setInCenter() { this.inCenter = true; return this; }
        TileSpec setHidden() { this.hidden = true; return this; }
        TileSpec setRequired() { this.required = true; return this; }
        TileSpec setUnique() { this.unique = true; return this; }
        TileSpec setBlocking() { this.blocking = true; return this; }
        /**
         * Each call replaces any earlier weights.
         */
        TileSpec withWeights(int ... values) { this.weights = new Util.WeightedPairs(values); return this; }
    }

    // PlacementRule — правило размещения; составное правило (weight + options) выбирает
    // одно из под-правил по весу через pick().

    private static class PlacementRule
    {
        boolean isRequired;
        boolean isForced;
        boolean isLocked;
        int level;
        int minSize;           // минимум по обеим сторонам комнаты (0 = без ограничения)
        int maxSize;           // минимальный level комнаты (0 = без ограничения)
        int countA;
        int countB;
        PlacementRule parent;
        int slot;
        PlacementRule alternate;
        boolean reverse;
        boolean isOnce;
        int[] values;
        /**
         * MAX_VALUE means no cap until withLimit sets one.
         */
        int limit = Integer.MAX_VALUE;
        int cost;              // вес этого правила внутри options[] составного правила
        int index;
        int id;
        boolean isGrouped;
        Util.WeightedPairs cells;
        int weight;            // собственный вес составного правила (доля «ничего не выбрано»)
        PlacementRule[] options;

        public PlacementRule(int id, boolean g, int ... values)
        {
            this.id = id;
            this.isGrouped = g;
            this.cells = new Util.WeightedPairs(values);
        }

        PlacementRule lock() { this.isLocked = true; return this; }
        PlacementRule markOnce() { this.isOnce = true; return this; }
        PlacementRule withParent(PlacementRule p) { this.parent = p; return this; }

        // проверка: комната подходит под ограничения правила по размеру и level
        boolean accepts(Room r)
        {
            if (this.minSize != 0)
                if (r.width < minSize || r.height < minSize)
                    return false;
            // Despite its name, maxSize is compared with the room's level as a lower bound. Zero
            // turns the check off.
            if (this.maxSize != 0)
                if (r.level < this.maxSize)
                    return false;
            return true;
        }

        PlacementRule withValues(int ... values) { this.values = values; return this; }

        // выбор под-правила из options[] по weighted random:
        // возвращает null если r < this.weight (собственное правило),
        // или одно из options[] по нормализованному весу.
        PlacementRule pick(Util.LcgRandom rng)
        {
            // A plain rule with no options never picks anything, so callers get null just as when
            // the rule's own weight share wins.
            if (this.options == null)
                return null;
            // Example: weight 2 and option costs 3 and 5 give total 10. r 0..1 returns null, r
            // 2..4 returns the first option, and r 5..9 returns the second.
            int total = this.weight;
            for (int i = 0; i < this.options.length; i++)
                total += this.options[i].cost;
            int r = rng.nextInt(total);
            // With weight 0 or less there is no null share, and r goes straight to the options.
            if (this.weight > 0)
            {
                if (r < this.weight)
                    return null;
                r -= this.weight;
            }
            // итерируем по options, возвращаем первое с r < cost; последнее — fallback
            int i;
            // The last option is never tested against its cost. It takes whatever r is left, so
            // its cost only affects the total.
            for (i = 0; i < this.options.length - 1; i++)
            {
                PlacementRule opt = this.options[i];
                if (r < opt.cost)
                    return opt;
                r -= opt.cost;
            }
            return this.options[i];
        }

        PlacementRule withLimit(int limit) { this.limit = limit; return this; }
        PlacementRule withSizeRange(int minSize, int maxSize) { this.minSize = minSize; this.maxSize = maxSize; return this; }
        PlacementRule force() { this.isForced = true; return this; }
        PlacementRule withLevel(int level) { this.level = level; return this; }
        PlacementRule require() { this.isRequired = true; return this; }

        // конфиг alternate-правила: slot — индекс, reverse — флаг, alternate — ссылка.
        // alternate.isRequired автоматически = true.
        PlacementRule withAlternate(int slot, boolean reverse, PlacementRule alt)
        {
            this.slot = slot;
            this.reverse = reverse;
            this.alternate = alt;
            // This changes the rule that is passed in. An alternate shared by several rules stays
            // required for all of them.
            alt.isRequired = true;
            return this;
        }

        PlacementRule withCountA(int n) { this.countA = n; return this; }
        PlacementRule withCounts(int a, int b) { this.countA = a; this.countB = b; return this; }

        // конструктор составного правила для weighted pick.
        public PlacementRule(int weight, PlacementRule ... options)
        {
            this.weight = weight;
            this.options = options;
        }

        public PlacementRule(boolean required, int index, int id, boolean g, int ... values)
        {
            this.index = index;
            this.id = id;
            this.isGrouped = g;
            this.cells = new Util.WeightedPairs(values);
        }

        // под-правило для составного правила: вес cost и index
        public PlacementRule(int cost, int index) { this.cost = cost; this.index = index; }
    }

    // Candidate — элемент списка кандидатов: два индекса и cost (ключ сортировки).

    private static class Candidate
    {
        int from;  // индекс 1
        int to;    // индекс 2
        int cost;  // sort key

        Candidate(int from, int to, int cost)
        {
            this.from = from;
            this.to = to;
            this.cost = cost;
        }

        // comparator для сортировки по cost DESC
        static class DescendingCostComparator implements Comparator
        {
            public int compareDescending(Candidate a, Candidate b)
            {
                // A higher cost sorts first: costs 5, 2, 9 come out as 9, 5, 2. Equal costs
                // compare as 0.
                if (b.cost < a.cost) return -1;
                if (b.cost > a.cost) return 1;
                return 0;
            }
            @Override
            public int compare(Object a, Object b) { return compareDescending((Candidate)a, (Candidate)b); }
        }

        // comparator для сортировки по cost ASC
        static class AscendingCostComparator implements Comparator
        {
            public int compareAscending(Candidate a, Candidate b)
            {
                // A lower cost sorts first: costs 5, 2, 9 come out as 2, 5, 9.
                if (a.cost < b.cost) return -1;
                if (a.cost > b.cost) return 1;
                return 0;
            }
            @Override
            public int compare(Object a, Object b) { return compareAscending((Candidate)a, (Candidate)b); }
        }
    }

    // ===================================================================
    //                       публичная обёртка генерации
    // ===================================================================

    // повторяет generate2() до первой успешной попытки.
    // при любом исключении пишет лог, меняет seed (seed = seed * 69069 + 1) и пробует снова.
    // GenStuckException отправляется в отчёт об ошибках только если у него выставлен critical.

    public void generate(GameData.BoardState board, int seed)
    {
        // There is no attempt cap. The loop ends only when generate2 returns normally, so a board
        // that can never be built keeps this loop running.
        while (true)
        {
            try
            {
                generate2(board, seed);
                return; // success
            }
            catch (Exceptions.GenStuckException e)
            {
                e.printStackTrace();
                Logger.log("dungen: " + seed + " - " + e.getMessage());
                // A non-critical stuck attempt is only logged, and a new seed is tried without an
                // error report.
                if (e.critical)
                {
                    Exception ex = new Exception("dungen: " + seed + " - " + e.getMessage(), e);
                    UApp.instance.reportError(ex, false);
                }
            }
            catch (Exception e)
            {
                // любой другой эксепшен — логируем, отправляем в отчёт и повторяем
                e.printStackTrace();
                Logger.log("dungen: " + e.getMessage());
                Exception ex = new Exception("dungen: " + seed + " - " + e.getMessage(), e);
                UApp.instance.reportError(ex, false);
            }
            // рестарт с другим seed (LCG-шаг)
            Logger.log("dungen: trying other seed");
            // The int arithmetic wraps on overflow, which is harmless here. Seed 0 becomes 1, and
            // seed 1 becomes 69070. Each retry seed depends only on the previous one, so a failing
            // run repeats the same seed sequence.
            seed = seed * 69069 + 1;
        }
    }

    /**
     * Room record for the dungeon layout.
     */
    private static class Room
    {
        int doorCount;
        int depth;
        Util.Point center;
        int tier;
        boolean isVisited;
        boolean isLocked;
        boolean isPinned;
        boolean isExit;
        boolean isSpecial;
        boolean isShop;
        boolean isBoss;
        boolean isCorridor;
        boolean isFixed;
        boolean isStart;
        boolean isLinked;
        boolean isDead;
        boolean isMarked;
        boolean isSealed;
        boolean isSafe;
        int type;
        int shape;
        int spawnCount;
        int level;
        int ready;
        int stage;
        int x;
        int y;
        int width;
        int height;
        int cost;

        Room(int x, int y, int width, int height, int cost)
        {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.cost = cost;
        }

        // центр комнаты в дробных координатах
        public Geometry.FloatPoint centerPoint()
        {
            // Unlike centerX/centerY, this keeps the half cell: x 2, width 5 gives 4.5 here but 4
            // from centerX.
            Geometry.FloatPoint p = new Geometry.FloatPoint(this.x + this.width * 0.5f, this.y + this.height * 0.5f);
            return p;
        }

        // целочисленные центры
        int centerX() { return this.x + this.width / 2; }
        /**
         * Integer division rounds down for even and odd sizes alike: y 3, height 4 gives 5, and y
         * 3, height 5 also gives 5.
         */
        int centerY() { return this.y + this.height / 2; }

        // stage == 1 и ready == 1; при any == false нужен ещё ненулевой doorCount
        boolean isReady(boolean any)
        {
            return this.stage == 1 && this.ready == 1 && (any || this.doorCount != 0);
        }

        boolean isBlocked()
        {
            // A fixed room counts as blocked whatever its shape.
            return this.isFixed || Util.isOneOf2(this.shape, 13, 11);
        }

        // shape 1 или 4, type не 14, и хотя бы одна сторона не меньше 9
        boolean isDeadEnd()
        {
            if (!Util.isOneOf2(this.shape, 1, 4))
                return false;
            if (this.type == 14)
                return false;
            if (this.width < 9 && this.height < 9)
                return false;
            return true;
        }

        boolean isSpecialReady(boolean any)
        {
            // Shape 11 qualifies even when isSpecial is false. Shape 11 also makes isBlocked true,
            // but that is not checked here.
            return (this.isSpecial || this.shape == 11)
                    && this.isPlaceable(any);
        }

        // готова и не заблокирована:
        boolean isPlaceable(boolean any)
        {
            // Locked or visited rooms are excluded before the readiness check. With any false, a
            // room with no doors is also rejected.
            return !this.isLocked && !this.isVisited
                    && this.isReady(any);
        }
    }
}
