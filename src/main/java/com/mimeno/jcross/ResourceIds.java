/*
 * Holds integer ids as public static fields that other code reads by name. One block is non-final
 * fields set from fixed literals; the other is final fields copied from R.drawable and R.string.
 * The class is abstract and has only static members, so it is used through the class name and not
 * through an instance. The literal block is ordered so that its values rise suffix by suffix:
 * first the lowercase-letter row for a suffix, then the uppercase-letter column for that suffix.
 * The copied block is sorted by name as text.
 */
package com.mimeno.jcross;

// Table of raw resource ids.
public abstract class ResourceIds {
    // @formatter:off
    public static int resIdA = 2131230837;
    /**
     * Like every field in this literal block, resIdB is non-final. Each read takes the current
     * value at run time, so an assignment anywhere changes what every later reader sees. Because
     * these fields are not constant expressions, they cannot be used as switch case labels.
     */
    public static int resIdB = 2131230838;
    public static int resIdC = 2131230839;
    public static int resIdD = 2131230840;
    public static int resIdE = 2131230841;
    /**
     * resIdA to resIdE run without gaps (2131230837 to 2131230841), but resIdF skips one: resIdF −
     * resIdE = 2. A value cannot be found by adding a letter's position to resIdA.
     */
    public static int resIdF = 2131230843;
    public static int resIdG = 2131230844;
    /**
     * resIdG to resIdR form one unbroken run of twelve values, 2131230844 to 2131230855, so within
     * this run each letter is exactly one above the one before.
     */
    public static int resIdH = 2131230845;
    public static int resIdI = 2131230846;
    public static int resIdJ = 2131230847;
    public static int resIdK = 2131230848;
    public static int resIdL = 2131230849;
    public static int resIdM = 2131230850;
    public static int resIdN = 2131230851;
    public static int resIdO = 2131230852;
    public static int resIdP = 2131230853;
    public static int resIdQ = 2131230854;
    public static int resIdR = 2131230855;
    /**
     * After resIdR (2131230855), the values jump by six to resIdS (2131230861). They then move in
     * uneven steps: T is +6, U is +3, V is +6, and W and X are +1 each.
     */
    public static int resIdS = 2131230861;
    public static int resIdT = 2131230867;
    public static int resIdU = 2131230870;
    public static int resIdV = 2131230876;
    public static int resIdW = 2131230877;
    public static int resIdX = 2131230878;
    /**
     * resIdY is 15 above resIdX (2131230878 to 2131230893). This is the widest step in the
     * single-letter uppercase group.
     */
    public static int resIdY = 2131230893;
    /**
     * resIdZ is the largest value of the 26 single-letter uppercase fields. The next larger
     * literal in the class is resIdLcA0 (2131230897), not any uppercase field.
     */
    public static int resIdZ = 2131230894;

    /**
     * Each uppercase letter from here on has 13 fields, with suffixes 0 to 9 and then a, b, c.
     * Within one letter, values rise with the suffix, for example A0 2131230936 < A1 2131231038.
     * Within one suffix, values rise with the letter, for example A0 < B0 2131230937. The suffix-0
     * column has no gaps: resIdZ0 − resIdA0 = 2131230961 − 2131230936 = 25.
     */
    public static int resIdA0 = 2131230936;
    /**
     * The suffix-1 column is unbroken from A1 to G1 (2131231038 to 2131231044) and then jumps by
     * three to H1 (2131231047). Offsets by letter therefore hold only up to G.
     */
    public static int resIdA1 = 2131231038;
    /**
     * In the suffix-2 column, B2 is five above A2 (2131231108 − 2131231103). The column has
     * further gaps at H2, L2 and O2.
     */
    public static int resIdA2 = 2131231103;
    /**
     * In the suffix-3 column, the widest step in the uppercase grid is between V3 (2131231202) and
     * W3 (2131231235), a difference of 33.
     */
    public static int resIdA3 = 2131231174;
    /**
     * The suffix-4 column starts with a step of two, from A4 2131231276 to B4 2131231278. It ends
     * with the run W4 to Z4, 2131231301 to 2131231304.
     */
    public static int resIdA4 = 2131231276;
    /**
     * The suffix-5 column steps by two from A5 to B5, and again at H5, J5 and Y5. It ends at Z5
     * 2131231380, just below resIdLcA6.
     */
    public static int resIdA5 = 2131231350;
    /**
     * The suffix-6 column is unbroken from A6 to O6 (2131231407 to 2131231421) and skips one value
     * before P6 (2131231423).
     */
    public static int resIdA6 = 2131231407;
    /**
     * The suffix-7 column has no gaps. resIdZ7 − resIdA7 = 2131231485 − 2131231460 = 25, so letter
     * n of the alphabet, counting A as zero, holds resIdA7 + n. The same holds for the suffix-8,
     * suffix-9 and suffix-a columns.
     */
    public static int resIdA7 = 2131231460;
    /**
     * Suffix-8 check: resIdA8 2131231513 + 25 = 2131231538, which is resIdZ8.
     */
    public static int resIdA8 = 2131231513;
    /**
     * Suffix-9 check: resIdA9 2131231565 + 25 = 2131231590, which is resIdZ9.
     */
    public static int resIdA9 = 2131231565;
    /**
     * Suffix-a check: resIdAa 2131231617 + 25 = 2131231642, which is resIdZa.
     */
    public static int resIdAa = 2131231617;
    /**
     * The suffix-b column breaks twice: F to G steps by two (2131231678 to 2131231680), and M to N
     * steps by 15 (2131231687 to 2131231702).
     */
    public static int resIdAb = 2131231673;
    /**
     * The suffix-c column is unbroken from A to N (2131231766 to 2131231779). It then has uneven
     * steps up to resIdZc, 2131231809, the largest value of any uppercase field.
     */
    public static int resIdAc = 2131231766;

    /**
     * Differences between one letter and the next depend on the column. B0 − A0 = 1, but B2 − A2 =
     * 5 and B4 − A4 = 2. Any arithmetic on these ids has to be checked column by column.
     */
    public static int resIdB0 = 2131230937;
    public static int resIdB1 = 2131231039;
    public static int resIdB2 = 2131231108;
    public static int resIdB3 = 2131231175;
    public static int resIdB4 = 2131231278;
    public static int resIdB5 = 2131231352;
    public static int resIdB6 = 2131231408;
    public static int resIdB7 = 2131231461;
    public static int resIdB8 = 2131231514;
    public static int resIdB9 = 2131231566;
    public static int resIdBa = 2131231618;
    public static int resIdBb = 2131231674;
    public static int resIdBc = 2131231767;

    public static int resIdC0 = 2131230938;
    public static int resIdC1 = 2131231040;
    public static int resIdC2 = 2131231109;
    public static int resIdC3 = 2131231176;
    public static int resIdC4 = 2131231279;
    public static int resIdC5 = 2131231353;
    public static int resIdC6 = 2131231409;
    public static int resIdC7 = 2131231462;
    public static int resIdC8 = 2131231515;
    public static int resIdC9 = 2131231567;
    public static int resIdCa = 2131231619;
    public static int resIdCb = 2131231675;
    public static int resIdCc = 2131231768;

    public static int resIdD0 = 2131230939;
    public static int resIdD1 = 2131231041;
    public static int resIdD2 = 2131231110;
    public static int resIdD3 = 2131231177;
    public static int resIdD4 = 2131231280;
    public static int resIdD5 = 2131231354;
    public static int resIdD6 = 2131231410;
    public static int resIdD7 = 2131231463;
    public static int resIdD8 = 2131231516;
    public static int resIdD9 = 2131231568;
    public static int resIdDa = 2131231620;
    public static int resIdDb = 2131231676;
    public static int resIdDc = 2131231769;

    public static int resIdE0 = 2131230940;
    public static int resIdE1 = 2131231042;
    public static int resIdE2 = 2131231111;
    public static int resIdE3 = 2131231178;
    public static int resIdE4 = 2131231281;
    public static int resIdE5 = 2131231355;
    public static int resIdE6 = 2131231411;
    public static int resIdE7 = 2131231464;
    public static int resIdE8 = 2131231517;
    public static int resIdE9 = 2131231569;
    public static int resIdEa = 2131231621;
    public static int resIdEb = 2131231677;
    public static int resIdEc = 2131231770;

    public static int resIdF0 = 2131230941;
    public static int resIdF1 = 2131231043;
    public static int resIdF2 = 2131231112;
    /**
     * F3 is three above E3 (2131231181 − 2131231178). This is the first break in the suffix-3
     * column.
     */
    public static int resIdF3 = 2131231181;
    public static int resIdF4 = 2131231282;
    public static int resIdF5 = 2131231356;
    public static int resIdF6 = 2131231412;
    public static int resIdF7 = 2131231465;
    public static int resIdF8 = 2131231518;
    public static int resIdF9 = 2131231570;
    public static int resIdFa = 2131231622;
    public static int resIdFb = 2131231678;
    public static int resIdFc = 2131231771;

    public static int resIdG0 = 2131230942;
    public static int resIdG1 = 2131231044;
    public static int resIdG2 = 2131231113;
    public static int resIdG3 = 2131231182;
    public static int resIdG4 = 2131231283;
    public static int resIdG5 = 2131231357;
    public static int resIdG6 = 2131231413;
    public static int resIdG7 = 2131231466;
    public static int resIdG8 = 2131231519;
    public static int resIdG9 = 2131231571;
    public static int resIdGa = 2131231623;
    /**
     * Gb is two above Fb (2131231680 − 2131231678). This is the first break in the suffix-b
     * column.
     */
    public static int resIdGb = 2131231680;
    public static int resIdGc = 2131231772;

    public static int resIdH0 = 2131230943;
    /**
     * H1 (2131231047) is three above G1. This is where the suffix-1 column stops being unbroken.
     */
    public static int resIdH1 = 2131231047;
    public static int resIdH2 = 2131231115;
    public static int resIdH3 = 2131231183;
    public static int resIdH4 = 2131231284;
    /**
     * H5 is three above G5 (2131231360 − 2131231357).
     */
    public static int resIdH5 = 2131231360;
    public static int resIdH6 = 2131231414;
    public static int resIdH7 = 2131231467;
    public static int resIdH8 = 2131231520;
    public static int resIdH9 = 2131231572;
    public static int resIdHa = 2131231624;
    public static int resIdHb = 2131231681;
    public static int resIdHc = 2131231773;

    public static int resIdI0 = 2131230944;
    public static int resIdI1 = 2131231048;
    public static int resIdI2 = 2131231116;
    public static int resIdI3 = 2131231184;
    public static int resIdI4 = 2131231285;
    public static int resIdI5 = 2131231361;
    public static int resIdI6 = 2131231415;
    public static int resIdI7 = 2131231468;
    public static int resIdI8 = 2131231521;
    public static int resIdI9 = 2131231573;
    public static int resIdIa = 2131231625;
    public static int resIdIb = 2131231683;
    public static int resIdIc = 2131231774;

    public static int resIdJ0 = 2131230945;
    public static int resIdJ1 = 2131231049;
    public static int resIdJ2 = 2131231117;
    public static int resIdJ3 = 2131231185;
    public static int resIdJ4 = 2131231286;
    /**
     * J5 is two above I5 (2131231363 − 2131231361).
     */
    public static int resIdJ5 = 2131231363;
    public static int resIdJ6 = 2131231416;
    public static int resIdJ7 = 2131231469;
    public static int resIdJ8 = 2131231522;
    public static int resIdJ9 = 2131231574;
    public static int resIdJa = 2131231626;
    public static int resIdJb = 2131231684;
    public static int resIdJc = 2131231775;

    public static int resIdK0 = 2131230946;
    public static int resIdK1 = 2131231050;
    public static int resIdK2 = 2131231118;
    public static int resIdK3 = 2131231186;
    public static int resIdK4 = 2131231287;
    public static int resIdK5 = 2131231364;
    public static int resIdK6 = 2131231417;
    public static int resIdK7 = 2131231470;
    public static int resIdK8 = 2131231523;
    public static int resIdK9 = 2131231575;
    public static int resIdKa = 2131231627;
    public static int resIdKb = 2131231685;
    public static int resIdKc = 2131231776;

    public static int resIdL0 = 2131230947;
    public static int resIdL1 = 2131231051;
    /**
     * L2 is three above K2 (2131231121 − 2131231118).
     */
    public static int resIdL2 = 2131231121;
    public static int resIdL3 = 2131231187;
    public static int resIdL4 = 2131231288;
    public static int resIdL5 = 2131231365;
    public static int resIdL6 = 2131231418;
    public static int resIdL7 = 2131231471;
    public static int resIdL8 = 2131231524;
    public static int resIdL9 = 2131231576;
    public static int resIdLa = 2131231628;
    public static int resIdLb = 2131231686;
    public static int resIdLc = 2131231777;

    public static int resIdM0 = 2131230948;
    public static int resIdM1 = 2131231052;
    public static int resIdM2 = 2131231122;
    public static int resIdM3 = 2131231188;
    public static int resIdM4 = 2131231289;
    public static int resIdM5 = 2131231366;
    public static int resIdM6 = 2131231419;
    public static int resIdM7 = 2131231472;
    public static int resIdM8 = 2131231525;
    public static int resIdM9 = 2131231577;
    public static int resIdMa = 2131231629;
    public static int resIdMb = 2131231687;
    public static int resIdMc = 2131231778;

    public static int resIdN0 = 2131230949;
    /**
     * N1 is two above M1 (2131231054 − 2131231052).
     */
    public static int resIdN1 = 2131231054;
    public static int resIdN2 = 2131231123;
    public static int resIdN3 = 2131231189;
    public static int resIdN4 = 2131231290;
    public static int resIdN5 = 2131231367;
    public static int resIdN6 = 2131231420;
    public static int resIdN7 = 2131231473;
    public static int resIdN8 = 2131231526;
    public static int resIdN9 = 2131231578;
    public static int resIdNa = 2131231630;
    /**
     * Nb (2131231702) is 15 above Mb.
     */
    public static int resIdNb = 2131231702;
    public static int resIdNc = 2131231779;

    public static int resIdO0 = 2131230950;
    public static int resIdO1 = 2131231055;
    /**
     * O2 is four above N2 (2131231127 − 2131231123).
     */
    public static int resIdO2 = 2131231127;
    public static int resIdO3 = 2131231190;
    public static int resIdO4 = 2131231291;
    public static int resIdO5 = 2131231368;
    public static int resIdO6 = 2131231421;
    public static int resIdO7 = 2131231474;
    public static int resIdO8 = 2131231527;
    public static int resIdO9 = 2131231579;
    public static int resIdOa = 2131231631;
    public static int resIdOb = 2131231703;
    /**
     * Oc is three above Nc (2131231782 − 2131231779). This is where the suffix-c column stops
     * being unbroken.
     */
    public static int resIdOc = 2131231782;

    public static int resIdP0 = 2131230951;
    public static int resIdP1 = 2131231057;
    public static int resIdP2 = 2131231128;
    /**
     * P3 (2131231192) is two above O3.
     */
    public static int resIdP3 = 2131231192;
    public static int resIdP4 = 2131231292;
    public static int resIdP5 = 2131231369;
    /**
     * P6 is two above O6 (2131231423 − 2131231421). This is the only break in the suffix-6 column.
     */
    public static int resIdP6 = 2131231423;
    public static int resIdP7 = 2131231475;
    public static int resIdP8 = 2131231528;
    public static int resIdP9 = 2131231580;
    public static int resIdPa = 2131231632;
    public static int resIdPb = 2131231704;
    public static int resIdPc = 2131231783;

    public static int resIdQ0 = 2131230952;
    public static int resIdQ1 = 2131231058;
    public static int resIdQ2 = 2131231129;
    /**
     * Q3 is two above P3 (2131231194 − 2131231192).
     */
    public static int resIdQ3 = 2131231194;
    public static int resIdQ4 = 2131231293;
    public static int resIdQ5 = 2131231370;
    public static int resIdQ6 = 2131231424;
    public static int resIdQ7 = 2131231476;
    public static int resIdQ8 = 2131231529;
    public static int resIdQ9 = 2131231581;
    public static int resIdQa = 2131231633;
    public static int resIdQb = 2131231705;
    /**
     * Qc is 13 above Pc (2131231795 − 2131231783).
     */
    public static int resIdQc = 2131231795;

    public static int resIdR0 = 2131230953;
    public static int resIdR1 = 2131231059;
    public static int resIdR2 = 2131231130;
    public static int resIdR3 = 2131231195;
    public static int resIdR4 = 2131231294;
    public static int resIdR5 = 2131231371;
    public static int resIdR6 = 2131231425;
    public static int resIdR7 = 2131231477;
    public static int resIdR8 = 2131231530;
    public static int resIdR9 = 2131231582;
    public static int resIdRa = 2131231634;
    public static int resIdRb = 2131231706;
    public static int resIdRc = 2131231796;

    public static int resIdS0 = 2131230954;
    public static int resIdS1 = 2131231060;
    public static int resIdS2 = 2131231131;
    public static int resIdS3 = 2131231196;
    public static int resIdS4 = 2131231295;
    public static int resIdS5 = 2131231372;
    public static int resIdS6 = 2131231426;
    public static int resIdS7 = 2131231478;
    public static int resIdS8 = 2131231531;
    public static int resIdS9 = 2131231583;
    public static int resIdSa = 2131231635;
    public static int resIdSb = 2131231707;
    public static int resIdSc = 2131231798;

    public static int resIdT0 = 2131230955;
    public static int resIdT1 = 2131231061;
    public static int resIdT2 = 2131231132;
    public static int resIdT3 = 2131231197;
    public static int resIdT4 = 2131231296;
    public static int resIdT5 = 2131231373;
    public static int resIdT6 = 2131231427;
    public static int resIdT7 = 2131231479;
    public static int resIdT8 = 2131231532;
    public static int resIdT9 = 2131231584;
    public static int resIdTa = 2131231636;
    public static int resIdTb = 2131231708;
    public static int resIdTc = 2131231801;

    public static int resIdU0 = 2131230956;
    public static int resIdU1 = 2131231062;
    public static int resIdU2 = 2131231133;
    /**
     * U3 is three above T3 (2131231200 − 2131231197).
     */
    public static int resIdU3 = 2131231200;
    public static int resIdU4 = 2131231297;
    public static int resIdU5 = 2131231374;
    public static int resIdU6 = 2131231428;
    public static int resIdU7 = 2131231480;
    public static int resIdU8 = 2131231533;
    public static int resIdU9 = 2131231585;
    public static int resIdUa = 2131231637;
    public static int resIdUb = 2131231709;
    public static int resIdUc = 2131231802;

    public static int resIdV0 = 2131230957;
    public static int resIdV1 = 2131231063;
    public static int resIdV2 = 2131231134;
    public static int resIdV3 = 2131231202;
    public static int resIdV4 = 2131231298;
    public static int resIdV5 = 2131231375;
    public static int resIdV6 = 2131231429;
    public static int resIdV7 = 2131231481;
    public static int resIdV8 = 2131231534;
    public static int resIdV9 = 2131231586;
    public static int resIdVa = 2131231638;
    public static int resIdVb = 2131231710;
    public static int resIdVc = 2131231803;

    public static int resIdW0 = 2131230958;
    public static int resIdW1 = 2131231064;
    public static int resIdW2 = 2131231135;
    /**
     * W3 (2131231235) is 33 above V3. The jump affects only suffix 3; W4 is three above V4.
     */
    public static int resIdW3 = 2131231235;
    public static int resIdW4 = 2131231301;
    public static int resIdW5 = 2131231376;
    public static int resIdW6 = 2131231430;
    public static int resIdW7 = 2131231482;
    public static int resIdW8 = 2131231535;
    public static int resIdW9 = 2131231587;
    public static int resIdWa = 2131231639;
    public static int resIdWb = 2131231711;
    public static int resIdWc = 2131231804;

    public static int resIdX0 = 2131230959;
    public static int resIdX1 = 2131231065;
    public static int resIdX2 = 2131231136;
    public static int resIdX3 = 2131231236;
    public static int resIdX4 = 2131231302;
    public static int resIdX5 = 2131231377;
    public static int resIdX6 = 2131231431;
    public static int resIdX7 = 2131231483;
    public static int resIdX8 = 2131231536;
    public static int resIdX9 = 2131231588;
    public static int resIdXa = 2131231640;
    public static int resIdXb = 2131231712;
    public static int resIdXc = 2131231805;

    public static int resIdY0 = 2131230960;
    /**
     * Y1 is two above X1 (2131231067 − 2131231065).
     */
    public static int resIdY1 = 2131231067;
    public static int resIdY2 = 2131231137;
    /**
     * Y3 and Z3 each step by two (2131231238, 2131231240). This leaves resIdLcA4 (2131231242) two
     * above Z3.
     */
    public static int resIdY3 = 2131231238;
    public static int resIdY4 = 2131231303;
    public static int resIdY5 = 2131231379;
    public static int resIdY6 = 2131231432;
    public static int resIdY7 = 2131231484;
    public static int resIdY8 = 2131231537;
    public static int resIdY9 = 2131231589;
    public static int resIdYa = 2131231641;
    public static int resIdYb = 2131231713;
    public static int resIdYc = 2131231806;

    public static int resIdZ0 = 2131230961;
    public static int resIdZ1 = 2131231068;
    public static int resIdZ2 = 2131231138;
    public static int resIdZ3 = 2131231240;
    public static int resIdZ4 = 2131231304;
    public static int resIdZ5 = 2131231380;
    public static int resIdZ6 = 2131231433;
    public static int resIdZ7 = 2131231485;
    public static int resIdZ8 = 2131231538;
    public static int resIdZ9 = 2131231590;
    public static int resIdZa = 2131231642;
    public static int resIdZb = 2131231714;
    /**
     * resIdZc is one below resIdLcAd (2131231810). No literal in the class lies between them.
     */
    public static int resIdZc = 2131231809;

    /**
     * The 26 lowercase single-letter fields hold the smallest literals in the class, from
     * 2131230799 to 2131230836. All of them are below resIdA (2131230837). Each lowercase row for
     * a suffix lies wholly below the uppercase column for the same suffix, which lies wholly below
     * the next lowercase row. For example, resIdLcZ0 2131230935 < resIdA0 2131230936, and resIdZ0
     * 2131230961 < resIdLcA1 2131230962.
     */
    public static int resIdLcA = 2131230799;
    public static int resIdLcB = 2131230800;
    public static int resIdLcC = 2131230801;
    public static int resIdLcD = 2131230802;
    public static int resIdLcE = 2131230803;
    public static int resIdLcF = 2131230804;
    public static int resIdLcG = 2131230805;
    public static int resIdLcH = 2131230806;
    public static int resIdLcI = 2131230807;
    public static int resIdLcJ = 2131230808;
    /**
     * resIdLcK is four above resIdLcJ (2131230812 − 2131230808). This is the first break in the
     * lowercase single-letter group.
     */
    public static int resIdLcK = 2131230812;
    public static int resIdLcL = 2131230814;
    public static int resIdLcM = 2131230815;
    public static int resIdLcN = 2131230817;
    public static int resIdLcO = 2131230818;
    public static int resIdLcP = 2131230819;
    public static int resIdLcQ = 2131230820;
    public static int resIdLcR = 2131230821;
    public static int resIdLcS = 2131230822;
    public static int resIdLcT = 2131230823;
    /**
     * resIdLcU is three above resIdLcT (2131230826 − 2131230823).
     */
    public static int resIdLcU = 2131230826;
    public static int resIdLcV = 2131230827;
    public static int resIdLcW = 2131230828;
    public static int resIdLcX = 2131230829;
    public static int resIdLcY = 2131230830;
    /**
     * resIdLcZ (2131230836) is six above resIdLcY. It is one below resIdA.
     */
    public static int resIdLcZ = 2131230836;

    /**
     * Suffix-0 lowercase fields start at 2131230897, three above resIdZ. resIdLcA0 and resIdLcB0
     * are consecutive.
     */
    public static int resIdLcA0 = 2131230897;
    public static int resIdLcB0 = 2131230898;
    /**
     * resIdLcC0 is eight above resIdLcB0, and resIdLcD0 is six above that. These are the two
     * widest steps in this row.
     */
    public static int resIdLcC0 = 2131230906;
    public static int resIdLcD0 = 2131230912;
    /**
     * From resIdLcE0 to resIdLcZ0 the row is unbroken, 2131230914 to 2131230935. So resIdLcZ0 −
     * resIdLcE0 = 21 = the letter distance from E to Z.
     */
    public static int resIdLcE0 = 2131230914;
    public static int resIdLcF0 = 2131230915;
    public static int resIdLcG0 = 2131230916;
    public static int resIdLcH0 = 2131230917;
    public static int resIdLcI0 = 2131230918;
    public static int resIdLcJ0 = 2131230919;
    public static int resIdLcK0 = 2131230920;
    public static int resIdLcL0 = 2131230921;
    public static int resIdLcM0 = 2131230922;
    public static int resIdLcN0 = 2131230923;
    public static int resIdLcO0 = 2131230924;
    public static int resIdLcP0 = 2131230925;
    public static int resIdLcQ0 = 2131230926;
    public static int resIdLcR0 = 2131230927;
    public static int resIdLcS0 = 2131230928;
    public static int resIdLcT0 = 2131230929;
    public static int resIdLcU0 = 2131230930;
    public static int resIdLcV0 = 2131230931;
    public static int resIdLcW0 = 2131230932;
    public static int resIdLcX0 = 2131230933;
    public static int resIdLcY0 = 2131230934;
    public static int resIdLcZ0 = 2131230935;

    /**
     * resIdLcA1 to resIdLcG1 are consecutive (2131230962 to 2131230968). resIdLcH1 then jumps by
     * 21 to 2131230989.
     */
    public static int resIdLcA1 = 2131230962;
    public static int resIdLcB1 = 2131230963;
    public static int resIdLcC1 = 2131230964;
    public static int resIdLcD1 = 2131230965;
    public static int resIdLcE1 = 2131230966;
    public static int resIdLcF1 = 2131230967;
    public static int resIdLcG1 = 2131230968;
    public static int resIdLcH1 = 2131230989;
    public static int resIdLcI1 = 2131230990;
    public static int resIdLcJ1 = 2131230991;
    public static int resIdLcK1 = 2131230992;
    public static int resIdLcL1 = 2131230993;
    public static int resIdLcM1 = 2131230994;
    public static int resIdLcN1 = 2131230996;
    public static int resIdLcO1 = 2131230997;
    public static int resIdLcP1 = 2131231000;
    public static int resIdLcQ1 = 2131231001;
    public static int resIdLcR1 = 2131231002;
    public static int resIdLcS1 = 2131231003;
    public static int resIdLcT1 = 2131231010;
    public static int resIdLcU1 = 2131231011;
    public static int resIdLcV1 = 2131231017;
    public static int resIdLcW1 = 2131231018;
    public static int resIdLcX1 = 2131231022;
    public static int resIdLcY1 = 2131231023;
    /**
     * resIdLcZ1 (2131231026) is 12 below resIdA1 (2131231038). This is the widest gap between a
     * lowercase row and its uppercase column.
     */
    public static int resIdLcZ1 = 2131231026;

    /**
     * resIdLcA2 (2131231069) is one above resIdZ1. The suffix-1 uppercase column and the suffix-2
     * lowercase row therefore meet with no gap.
     */
    public static int resIdLcA2 = 2131231069;
    public static int resIdLcB2 = 2131231070;
    public static int resIdLcC2 = 2131231071;
    public static int resIdLcD2 = 2131231072;
    public static int resIdLcE2 = 2131231073;
    public static int resIdLcF2 = 2131231075;
    public static int resIdLcG2 = 2131231077;
    public static int resIdLcH2 = 2131231079;
    public static int resIdLcI2 = 2131231080;
    public static int resIdLcJ2 = 2131231081;
    public static int resIdLcK2 = 2131231082;
    public static int resIdLcL2 = 2131231085;
    public static int resIdLcM2 = 2131231087;
    public static int resIdLcN2 = 2131231088;
    public static int resIdLcO2 = 2131231089;
    public static int resIdLcP2 = 2131231090;
    public static int resIdLcQ2 = 2131231091;
    public static int resIdLcR2 = 2131231093;
    public static int resIdLcS2 = 2131231094;
    public static int resIdLcT2 = 2131231095;
    public static int resIdLcU2 = 2131231096;
    public static int resIdLcV2 = 2131231097;
    public static int resIdLcW2 = 2131231098;
    public static int resIdLcX2 = 2131231099;
    public static int resIdLcY2 = 2131231101;
    public static int resIdLcZ2 = 2131231102;

    /**
     * resIdLcA3 (2131231139) is one above resIdZ2. A3 to S3 in this row are unbroken apart from
     * one step of two at L3.
     */
    public static int resIdLcA3 = 2131231139;
    public static int resIdLcB3 = 2131231140;
    public static int resIdLcC3 = 2131231141;
    public static int resIdLcD3 = 2131231142;
    public static int resIdLcE3 = 2131231143;
    public static int resIdLcF3 = 2131231144;
    public static int resIdLcG3 = 2131231145;
    public static int resIdLcH3 = 2131231146;
    public static int resIdLcI3 = 2131231147;
    public static int resIdLcJ3 = 2131231148;
    public static int resIdLcK3 = 2131231149;
    public static int resIdLcL3 = 2131231151;
    public static int resIdLcM3 = 2131231152;
    public static int resIdLcN3 = 2131231153;
    public static int resIdLcO3 = 2131231154;
    public static int resIdLcP3 = 2131231155;
    public static int resIdLcQ3 = 2131231156;
    public static int resIdLcR3 = 2131231157;
    public static int resIdLcS3 = 2131231158;
    public static int resIdLcT3 = 2131231162;
    public static int resIdLcU3 = 2131231163;
    public static int resIdLcV3 = 2131231166;
    public static int resIdLcW3 = 2131231169;
    public static int resIdLcX3 = 2131231170;
    public static int resIdLcY3 = 2131231171;
    /**
     * resIdLcZ3 (2131231173) is one below resIdA3.
     */
    public static int resIdLcZ3 = 2131231173;

    /**
     * The suffix-4 lowercase row opens with steps of two: resIdLcA4, resIdLcB4, resIdLcC4 and
     * resIdLcD4 are 2131231242, 2131231244, 2131231246 and 2131231248.
     */
    public static int resIdLcA4 = 2131231242;
    public static int resIdLcB4 = 2131231244;
    public static int resIdLcC4 = 2131231246;
    public static int resIdLcD4 = 2131231248;
    public static int resIdLcE4 = 2131231249;
    public static int resIdLcF4 = 2131231250;
    public static int resIdLcG4 = 2131231251;
    public static int resIdLcH4 = 2131231252;
    public static int resIdLcI4 = 2131231253;
    public static int resIdLcJ4 = 2131231254;
    public static int resIdLcK4 = 2131231255;
    public static int resIdLcL4 = 2131231256;
    public static int resIdLcM4 = 2131231257;
    public static int resIdLcN4 = 2131231260;
    public static int resIdLcO4 = 2131231261;
    public static int resIdLcP4 = 2131231262;
    public static int resIdLcQ4 = 2131231263;
    public static int resIdLcR4 = 2131231264;
    public static int resIdLcS4 = 2131231265;
    public static int resIdLcT4 = 2131231266;
    public static int resIdLcU4 = 2131231267;
    public static int resIdLcV4 = 2131231269;
    public static int resIdLcW4 = 2131231270;
    public static int resIdLcX4 = 2131231272;
    public static int resIdLcY4 = 2131231273;
    public static int resIdLcZ4 = 2131231275;

    /**
     * resIdLcA5 (2131231305) is one above resIdZ4. A5 to E5 in this row are consecutive.
     */
    public static int resIdLcA5 = 2131231305;
    public static int resIdLcB5 = 2131231306;
    public static int resIdLcC5 = 2131231307;
    public static int resIdLcD5 = 2131231308;
    public static int resIdLcE5 = 2131231309;
    public static int resIdLcF5 = 2131231311;
    public static int resIdLcG5 = 2131231314;
    public static int resIdLcH5 = 2131231316;
    public static int resIdLcI5 = 2131231317;
    /**
     * resIdLcJ5 (2131231331) is 14 above resIdLcI5. This is the widest step in this row.
     */
    public static int resIdLcJ5 = 2131231331;
    public static int resIdLcK5 = 2131231332;
    public static int resIdLcL5 = 2131231333;
    public static int resIdLcM5 = 2131231334;
    public static int resIdLcN5 = 2131231335;
    public static int resIdLcO5 = 2131231336;
    public static int resIdLcP5 = 2131231337;
    public static int resIdLcQ5 = 2131231338;
    public static int resIdLcR5 = 2131231339;
    public static int resIdLcS5 = 2131231340;
    public static int resIdLcT5 = 2131231341;
    public static int resIdLcU5 = 2131231343;
    public static int resIdLcV5 = 2131231344;
    public static int resIdLcW5 = 2131231345;
    public static int resIdLcX5 = 2131231347;
    public static int resIdLcY5 = 2131231348;
    public static int resIdLcZ5 = 2131231349;

    /**
     * The suffix-6 lowercase row has no gaps. resIdLcZ6 − resIdLcA6 = 2131231406 − 2131231381 =
     * 25. Rows 7, 9 and a behave the same way.
     */
    public static int resIdLcA6 = 2131231381;
    public static int resIdLcB6 = 2131231382;
    public static int resIdLcC6 = 2131231383;
    public static int resIdLcD6 = 2131231384;
    public static int resIdLcE6 = 2131231385;
    public static int resIdLcF6 = 2131231386;
    public static int resIdLcG6 = 2131231387;
    public static int resIdLcH6 = 2131231388;
    public static int resIdLcI6 = 2131231389;
    public static int resIdLcJ6 = 2131231390;
    public static int resIdLcK6 = 2131231391;
    public static int resIdLcL6 = 2131231392;
    public static int resIdLcM6 = 2131231393;
    public static int resIdLcN6 = 2131231394;
    public static int resIdLcO6 = 2131231395;
    public static int resIdLcP6 = 2131231396;
    public static int resIdLcQ6 = 2131231397;
    public static int resIdLcR6 = 2131231398;
    public static int resIdLcS6 = 2131231399;
    public static int resIdLcT6 = 2131231400;
    public static int resIdLcU6 = 2131231401;
    public static int resIdLcV6 = 2131231402;
    public static int resIdLcW6 = 2131231403;
    public static int resIdLcX6 = 2131231404;
    public static int resIdLcY6 = 2131231405;
    public static int resIdLcZ6 = 2131231406;

    /**
     * resIdLcA7 (2131231434) is one above resIdZ6. The row runs unbroken to resIdLcZ7, 2131231459.
     */
    public static int resIdLcA7 = 2131231434;
    public static int resIdLcB7 = 2131231435;
    public static int resIdLcC7 = 2131231436;
    public static int resIdLcD7 = 2131231437;
    public static int resIdLcE7 = 2131231438;
    public static int resIdLcF7 = 2131231439;
    public static int resIdLcG7 = 2131231440;
    public static int resIdLcH7 = 2131231441;
    public static int resIdLcI7 = 2131231442;
    public static int resIdLcJ7 = 2131231443;
    public static int resIdLcK7 = 2131231444;
    public static int resIdLcL7 = 2131231445;
    public static int resIdLcM7 = 2131231446;
    public static int resIdLcN7 = 2131231447;
    public static int resIdLcO7 = 2131231448;
    public static int resIdLcP7 = 2131231449;
    public static int resIdLcQ7 = 2131231450;
    public static int resIdLcR7 = 2131231451;
    public static int resIdLcS7 = 2131231452;
    public static int resIdLcT7 = 2131231453;
    public static int resIdLcU7 = 2131231454;
    public static int resIdLcV7 = 2131231455;
    public static int resIdLcW7 = 2131231456;
    public static int resIdLcX7 = 2131231457;
    public static int resIdLcY7 = 2131231458;
    public static int resIdLcZ7 = 2131231459;

    /**
     * resIdLcB8 is two above resIdLcA8 (2131231488 − 2131231486). From B8 to Z8 the row is
     * unbroken, ending at 2131231512.
     */
    public static int resIdLcA8 = 2131231486;
    public static int resIdLcB8 = 2131231488;
    public static int resIdLcC8 = 2131231489;
    public static int resIdLcD8 = 2131231490;
    public static int resIdLcE8 = 2131231491;
    public static int resIdLcF8 = 2131231492;
    public static int resIdLcG8 = 2131231493;
    public static int resIdLcH8 = 2131231494;
    public static int resIdLcI8 = 2131231495;
    public static int resIdLcJ8 = 2131231496;
    public static int resIdLcK8 = 2131231497;
    public static int resIdLcL8 = 2131231498;
    public static int resIdLcM8 = 2131231499;
    public static int resIdLcN8 = 2131231500;
    public static int resIdLcO8 = 2131231501;
    public static int resIdLcP8 = 2131231502;
    public static int resIdLcQ8 = 2131231503;
    public static int resIdLcR8 = 2131231504;
    public static int resIdLcS8 = 2131231505;
    public static int resIdLcT8 = 2131231506;
    public static int resIdLcU8 = 2131231507;
    public static int resIdLcV8 = 2131231508;
    public static int resIdLcW8 = 2131231509;
    public static int resIdLcX8 = 2131231510;
    public static int resIdLcY8 = 2131231511;
    public static int resIdLcZ8 = 2131231512;

    /**
     * resIdLcA9 to resIdLcZ9 run from 2131231539 to 2131231564 with no gaps.
     */
    public static int resIdLcA9 = 2131231539;
    public static int resIdLcB9 = 2131231540;
    public static int resIdLcC9 = 2131231541;
    public static int resIdLcD9 = 2131231542;
    public static int resIdLcE9 = 2131231543;
    public static int resIdLcF9 = 2131231544;
    public static int resIdLcG9 = 2131231545;
    public static int resIdLcH9 = 2131231546;
    public static int resIdLcI9 = 2131231547;
    public static int resIdLcJ9 = 2131231548;
    public static int resIdLcK9 = 2131231549;
    public static int resIdLcL9 = 2131231550;
    public static int resIdLcM9 = 2131231551;
    public static int resIdLcN9 = 2131231552;
    public static int resIdLcO9 = 2131231553;
    public static int resIdLcP9 = 2131231554;
    public static int resIdLcQ9 = 2131231555;
    public static int resIdLcR9 = 2131231556;
    public static int resIdLcS9 = 2131231557;
    public static int resIdLcT9 = 2131231558;
    public static int resIdLcU9 = 2131231559;
    public static int resIdLcV9 = 2131231560;
    public static int resIdLcW9 = 2131231561;
    public static int resIdLcX9 = 2131231562;
    public static int resIdLcY9 = 2131231563;
    public static int resIdLcZ9 = 2131231564;

    /**
     * resIdLcAa to resIdLcZa run from 2131231591 to 2131231616 with no gaps. resIdLcZa is one
     * below resIdAa.
     */
    public static int resIdLcAa = 2131231591;
    public static int resIdLcBa = 2131231592;
    public static int resIdLcCa = 2131231593;
    public static int resIdLcDa = 2131231594;
    public static int resIdLcEa = 2131231595;
    public static int resIdLcFa = 2131231596;
    public static int resIdLcGa = 2131231597;
    public static int resIdLcHa = 2131231598;
    public static int resIdLcIa = 2131231599;
    public static int resIdLcJa = 2131231600;
    public static int resIdLcKa = 2131231601;
    public static int resIdLcLa = 2131231602;
    public static int resIdLcMa = 2131231603;
    public static int resIdLcNa = 2131231604;
    public static int resIdLcOa = 2131231605;
    public static int resIdLcPa = 2131231606;
    public static int resIdLcQa = 2131231607;
    public static int resIdLcRa = 2131231608;
    public static int resIdLcSa = 2131231609;
    public static int resIdLcTa = 2131231610;
    public static int resIdLcUa = 2131231611;
    public static int resIdLcVa = 2131231612;
    public static int resIdLcWa = 2131231613;
    public static int resIdLcXa = 2131231614;
    public static int resIdLcYa = 2131231615;
    public static int resIdLcZa = 2131231616;

    /**
     * resIdLcAb to resIdLcYb are unbroken (2131231643 to 2131231667).
     */
    public static int resIdLcAb = 2131231643;
    public static int resIdLcBb = 2131231644;
    public static int resIdLcCb = 2131231645;
    public static int resIdLcDb = 2131231646;
    public static int resIdLcEb = 2131231647;
    public static int resIdLcFb = 2131231648;
    public static int resIdLcGb = 2131231649;
    public static int resIdLcHb = 2131231650;
    public static int resIdLcIb = 2131231651;
    public static int resIdLcJb = 2131231652;
    public static int resIdLcKb = 2131231653;
    public static int resIdLcLb = 2131231654;
    public static int resIdLcMb = 2131231655;
    public static int resIdLcNb = 2131231656;
    public static int resIdLcOb = 2131231657;
    public static int resIdLcPb = 2131231658;
    public static int resIdLcQb = 2131231659;
    public static int resIdLcRb = 2131231660;
    public static int resIdLcSb = 2131231661;
    public static int resIdLcTb = 2131231662;
    public static int resIdLcUb = 2131231663;
    public static int resIdLcVb = 2131231664;
    public static int resIdLcWb = 2131231665;
    public static int resIdLcXb = 2131231666;
    public static int resIdLcYb = 2131231667;
    /**
     * resIdLcZb is five above resIdLcYb (2131231672 − 2131231667). It is one below resIdAb.
     */
    public static int resIdLcZb = 2131231672;

    /**
     * resIdLcAc to resIdLcLc are unbroken (2131231715 to 2131231726). The rest of the row steps
     * unevenly up to resIdLcZc, 2131231765.
     */
    public static int resIdLcAc = 2131231715;
    public static int resIdLcBc = 2131231716;
    public static int resIdLcCc = 2131231717;
    public static int resIdLcDc = 2131231718;
    public static int resIdLcEc = 2131231719;
    public static int resIdLcFc = 2131231720;
    public static int resIdLcGc = 2131231721;
    public static int resIdLcHc = 2131231722;
    public static int resIdLcIc = 2131231723;
    public static int resIdLcJc = 2131231724;
    public static int resIdLcKc = 2131231725;
    public static int resIdLcLc = 2131231726;
    public static int resIdLcMc = 2131231734;
    public static int resIdLcNc = 2131231735;
    public static int resIdLcOc = 2131231739;
    public static int resIdLcPc = 2131231740;
    public static int resIdLcQc = 2131231741;
    public static int resIdLcRc = 2131231743;
    public static int resIdLcSc = 2131231746;
    public static int resIdLcTc = 2131231747;
    public static int resIdLcUc = 2131231748;
    public static int resIdLcVc = 2131231750;
    public static int resIdLcWc = 2131231757;
    public static int resIdLcXc = 2131231758;
    public static int resIdLcYc = 2131231764;
    public static int resIdLcZc = 2131231765;

    /**
     * resIdLcAd is the only field with suffix d and holds the largest literal in the class,
     * 2131231810.
     */
    public static int resIdLcAd = 2131231810;

    // @formatter:on

    public static final int bannerPulse = R.drawable.banner_pulse;
    /**
     * From here on, fields are final and copy their value from an R.drawable or R.string entry
     * instead of a literal. None can be reassigned, and each follows the entry it names. Most
     * field names are camelCase forms of the entry name (bannerSlide reads banner_slide), so
     * renaming one side does not rename the other.
     */
    public static final int bannerSlide = R.drawable.banner_slide;
    /**
     * Some fields, such as bar_back, keep the entry's name exactly. bar_fill and bar_frame each
     * have a _hero partner.
     */
    public static final int bar_back = R.drawable.bar_back;
    public static final int bar_fill = R.drawable.bar_fill;
    public static final int bar_fill_hero = R.drawable.bar_fill_hero;
    public static final int bar_frame = R.drawable.bar_frame;
    public static final int bar_frame_hero = R.drawable.bar_frame_hero;
    /**
     * cmd_combat_16 and cmd_motion_64 also keep their entry names unchanged, numbers included.
     */
    public static final int cmd_combat_16 = R.drawable.cmd_combat_16;
    public static final int cmd_motion_64 = R.drawable.cmd_motion_64;
    /**
     * coarseFill entries are numbered 1 to 3, and fineFill entries 1 to 7. Both start at 1, not 0,
     * and the field suffix always matches the entry suffix.
     */
    public static final int coarseFill1 = R.drawable.coarse_fill1;
    public static final int coarseFill2 = R.drawable.coarse_fill2;
    public static final int coarseFill3 = R.drawable.coarse_fill3;
    public static final int coinIcon = R.drawable.coin_icon;
    public static final int confirmIcon = R.drawable.confirm_icon;
    public static final int dimColor = R.drawable.dim_color;
    public static final int downloadedGroupIcon = R.drawable.downloaded_group_icon;
    /**
     * exitMessage reads from R.string. Six fields in this block do: the two exitMessage fields,
     * the three npc fields and requiredItemMissing. Every other field reads from R.drawable, so
     * the two kinds must not be swapped when passed on.
     */
    public static final int exitMessage = R.string.exitMessage;
    public static final int exitMessageWide = R.string.exitMessageWide;
    /**
     * extraMode20200 to extraMode20202 share their numeric suffixes with iconMode20200 to
     * iconMode20202 further down.
     */
    public static final int extraMode20200 = R.drawable.extra_mode20200;
    public static final int extraMode20201 = R.drawable.extra_mode20201;
    public static final int extraMode20202 = R.drawable.extra_mode20202;
    public static final int fineFill1 = R.drawable.fine_fill1;
    public static final int fineFill2 = R.drawable.fine_fill2;
    public static final int fineFill3 = R.drawable.fine_fill3;
    public static final int fineFill4 = R.drawable.fine_fill4;
    public static final int fineFill5 = R.drawable.fine_fill5;
    public static final int fineFill6 = R.drawable.fine_fill6;
    public static final int fineFill7 = R.drawable.fine_fill7;
    /**
     * flag fields are sorted as text, so flag128 and flag16 come before flag2. The same ten
     * suffixes appear, in the same order, in the flagLabel and iconFlag groups.
     */
    public static final int flag1 = R.drawable.flag1;
    public static final int flag128 = R.drawable.flag128;
    public static final int flag16 = R.drawable.flag16;
    public static final int flag2 = R.drawable.flag2;
    public static final int flag256 = R.drawable.flag256;
    public static final int flag32 = R.drawable.flag32;
    public static final int flag4 = R.drawable.flag4;
    public static final int flag4096 = R.drawable.flag4096;
    public static final int flag64 = R.drawable.flag64;
    public static final int flag8 = R.drawable.flag8;
    /**
     * flagLabel uses the same ten suffixes as flag. The entry names gain an underscore
     * (flag_label1) that the field names drop.
     */
    public static final int flagLabel1 = R.drawable.flag_label1;
    public static final int flagLabel128 = R.drawable.flag_label128;
    public static final int flagLabel16 = R.drawable.flag_label16;
    public static final int flagLabel2 = R.drawable.flag_label2;
    public static final int flagLabel256 = R.drawable.flag_label256;
    public static final int flagLabel32 = R.drawable.flag_label32;
    public static final int flagLabel4 = R.drawable.flag_label4;
    public static final int flagLabel4096 = R.drawable.flag_label4096;
    public static final int flagLabel64 = R.drawable.flag_label64;
    public static final int flagLabel8 = R.drawable.flag_label8;
    public static final int glowHalo = R.drawable.glow_halo;
    /**
     * healthBar is paired with healthBarBack. manaBar with manaBarBack and staminaBar with
     * staminaBarBack follow the same pattern.
     */
    public static final int healthBar = R.drawable.health_bar;
    public static final int healthBarBack = R.drawable.health_bar_back;
    /**
     * hintBgLeft, hintBgMiddle and hintBgRight form a three-part set. hintIcon and icHint are
     * separate entries.
     */
    public static final int hintBgLeft = R.drawable.hint_bg_left;
    public static final int hintBgMiddle = R.drawable.hint_bg_middle;
    public static final int hintBgRight = R.drawable.hint_bg_right;
    public static final int hintIcon = R.drawable.hint_icon;
    /**
     * Text order puts icBonusShared between icBonusSecond and icBonusThird.
     */
    public static final int icBonusFirst = R.drawable.ic_bonus_first;
    public static final int icBonusSecond = R.drawable.ic_bonus_second;
    public static final int icBonusShared = R.drawable.ic_bonus_shared;
    public static final int icBonusThird = R.drawable.ic_bonus_third;
    public static final int icDone = R.drawable.ic_done;
    public static final int icDungeonBonus = R.drawable.ic_dungeon_bonus;
    public static final int icDungeonLevel = R.drawable.ic_dungeon_level;
    public static final int icError = R.drawable.ic_error;
    public static final int icExtraPoints = R.drawable.ic_extra_points;
    public static final int icHint = R.drawable.ic_hint;
    public static final int icPenalty = R.drawable.ic_penalty;
    public static final int icPoints = R.drawable.ic_points;
    /**
     * The slot group has icSlot and icSlotA, each with a Godly variant, plus two back images for
     * B, one plain and one Godly.
     */
    public static final int icSlot = R.drawable.ic_slot;
    public static final int icSlotA = R.drawable.ic_slot_a;
    public static final int icSlotAGodly = R.drawable.ic_slot_a_godly;
    public static final int icSlotBBack = R.drawable.ic_slot_b_back;
    public static final int icSlotBGodlyBack = R.drawable.ic_slot_b_godly_back;
    public static final int icSlotGodly = R.drawable.ic_slot_godly;
    /**
     * icSync and icSyncOff are a pair that differ only by the Off suffix.
     */
    public static final int icSync = R.drawable.ic_sync;
    public static final int icSyncOff = R.drawable.ic_sync_off;
    /**
     * The ic_ fields keep their entry names unchanged. Because of this, and because case matters
     * in the text sort, they come after the camelCase icSync group.
     */
    public static final int ic_add_circle24dp = R.drawable.ic_add_circle24dp;
    public static final int ic_add_circle_outline24dp = R.drawable.ic_add_circle_outline24dp;
    public static final int ic_arrow_downward24dp = R.drawable.ic_arrow_downward24dp;
    public static final int ic_arrow_upward24dp = R.drawable.ic_arrow_upward24dp;
    public static final int ic_close = R.drawable.ic_close;
    public static final int ic_dialog_alert = R.drawable.ic_dialog_alert;
    public static final int ic_remove_circle24dp = R.drawable.ic_remove_circle24dp;
    public static final int ic_repeat_black_24dp = R.drawable.ic_repeat_black_24dp;
    /**
     * Three prefixes are kept apart: ic, ico and icon. Each field keeps the same prefix as its
     * entry.
     */
    public static final int icoFlagged = R.drawable.ico_flagged;
    public static final int icoHealth = R.drawable.ico_health;
    public static final int icoMark = R.drawable.ico_mark;
    public static final int icoPending = R.drawable.ico_pending;
    public static final int icoPower = R.drawable.ico_power;
    public static final int icoRange = R.drawable.ico_range;
    public static final int icoSpecial = R.drawable.ico_special;
    public static final int icoWaiting = R.drawable.ico_waiting;
    /**
     * iconFlag uses the same ten suffixes as flag and flagLabel, in the same text order.
     */
    public static final int iconFlag1 = R.drawable.icon_flag1;
    public static final int iconFlag128 = R.drawable.icon_flag128;
    public static final int iconFlag16 = R.drawable.icon_flag16;
    public static final int iconFlag2 = R.drawable.icon_flag2;
    public static final int iconFlag256 = R.drawable.icon_flag256;
    public static final int iconFlag32 = R.drawable.icon_flag32;
    public static final int iconFlag4 = R.drawable.icon_flag4;
    public static final int iconFlag4096 = R.drawable.icon_flag4096;
    public static final int iconFlag64 = R.drawable.icon_flag64;
    public static final int iconFlag8 = R.drawable.icon_flag8;
    public static final int iconGroup = R.drawable.icon_group;
    /**
     * iconItem fields follow text order, so 10, 11 and 12 come before 8 and 9.
     */
    public static final int iconItem10 = R.drawable.icon_item10;
    public static final int iconItem11 = R.drawable.icon_item11;
    public static final int iconItem12 = R.drawable.icon_item12;
    public static final int iconItem8 = R.drawable.icon_item8;
    public static final int iconItem9 = R.drawable.icon_item9;
    public static final int iconLocalGroup = R.drawable.icon_local_group;
    /**
     * iconMode fields cover 20001 to 20003, 20005 and 20006, then 20200 to 20202.
     */
    public static final int iconMode20001 = R.drawable.icon_mode20001;
    public static final int iconMode20002 = R.drawable.icon_mode20002;
    public static final int iconMode20003 = R.drawable.icon_mode20003;
    public static final int iconMode20005 = R.drawable.icon_mode20005;
    public static final int iconMode20006 = R.drawable.icon_mode20006;
    public static final int iconMode20200 = R.drawable.icon_mode20200;
    public static final int iconMode20201 = R.drawable.icon_mode20201;
    public static final int iconMode20202 = R.drawable.icon_mode20202;
    public static final int infoIcon = R.drawable.info_icon;
    /**
     * manaBar has the same bar and back pairing as healthBar.
     */
    public static final int manaBar = R.drawable.mana_bar;
    public static final int manaBarBack = R.drawable.mana_bar_back;
    public static final int negativeIcon = R.drawable.negative_icon;
    /**
     * npcBackgroundMessage, npcDialogMessage and npcUnavailable read from R.string, like
     * exitMessage.
     */
    public static final int npcBackgroundMessage = R.string.npcBackgroundMessage;
    public static final int npcDialogMessage = R.string.npcDialogMessage;
    public static final int npcUnavailable = R.string.npcUnavailable;
    public static final int positiveIcon = R.drawable.positive_icon;
    /**
     * printHeaderImage and printHeaderSideImage are a pair differing only by Side.
     */
    public static final int printHeaderImage = R.drawable.print_header_image;
    public static final int printHeaderSideImage = R.drawable.print_header_side_image;
    /**
     * requiredItemMissing is the last R.string field in this block.
     */
    public static final int requiredItemMissing = R.string.requiredItemMissing;
    public static final int sc = R.drawable.sc;
    /**
     * scrollThumb and scrollThumbPressed are a pair differing only by Pressed.
     */
    public static final int scrollThumb = R.drawable.scroll_thumb;
    public static final int scrollThumbPressed = R.drawable.scroll_thumb_pressed;
    /**
     * sizeOption16Res and sizeOption32Res keep the _res ending of their entry names.
     */
    public static final int sizeOption16Res = R.drawable.size_option16_res;
    public static final int sizeOption32Res = R.drawable.size_option32_res;
    /**
     * slotEmpty and slotFull are one pair, and slotExtraEmpty and slotExtraFull another.
     */
    public static final int slotEmpty = R.drawable.slot_empty;
    public static final int slotExtraEmpty = R.drawable.slot_extra_empty;
    public static final int slotExtraFull = R.drawable.slot_extra_full;
    public static final int slotFull = R.drawable.slot_full;
    /**
     * staminaBar completes the three bar and back pairs, alongside healthBar and manaBar.
     */
    public static final int staminaBar = R.drawable.stamina_bar;
    public static final int staminaBarBack = R.drawable.stamina_bar_back;
    /**
     * treesubmenu and treesubmenu2 keep their all-lowercase entry names unchanged.
     */
    public static final int treesubmenu = R.drawable.treesubmenu;
    public static final int treesubmenu2 = R.drawable.treesubmenu2;
    /**
     * userGroupIcon is the last entry in text order. Other group images are downloadedGroupIcon,
     * iconGroup and iconLocalGroup.
     */
    public static final int userGroupIcon = R.drawable.user_group_icon;
}
