/*
 * Holds integer resource identifiers: public static, non-final fields with literal values, named
 * by letter with optional 0 or 1 suffixes and a Lower prefix, followed by final fields bound to
 * generated R.layout entries.
 */
package com.mimeno.jcross;

public abstract class ResIds {
    /**
     * These fields are not final, so any code can reassign them and none can be a switch case
     * label. Their values are written out as literals rather than read from R.
     */
    public static int resIdA = 2131558463;
    public static int resIdA0 = 2131558516;
    public static int resIdA1 = 2131558572;
    public static int resIdB = 2131558464;
    public static int resIdB0 = 2131558517;
    public static int resIdB1 = 2131558573;
    public static int resIdC = 2131558465;
    public static int resIdC0 = 2131558518;
    public static int resIdC1 = 2131558574;
    public static int resIdD = 2131558466;
    public static int resIdD0 = 2131558519;
    public static int resIdD1 = 2131558575;
    public static int resIdE = 2131558467;
    public static int resIdE0 = 2131558520;
    public static int resIdE1 = 2131558587;
    public static int resIdF = 2131558468;
    public static int resIdF0 = 2131558521;
    public static int resIdF1 = 2131558588;
    public static int resIdG = 2131558469;
    public static int resIdG0 = 2131558522;
    public static int resIdG1 = 2131558592;
    public static int resIdH = 2131558470;
    public static int resIdH0 = 2131558523;
    public static int resIdI = 2131558471;
    public static int resIdI0 = 2131558524;
    public static int resIdJ = 2131558472;
    public static int resIdJ0 = 2131558525;
    public static int resIdK = 2131558473;
    public static int resIdK0 = 2131558526;
    public static int resIdL = 2131558474;
    public static int resIdL0 = 2131558527;
    public static int resIdM = 2131558475;
    public static int resIdM0 = 2131558528;
    public static int resIdN = 2131558476;
    public static int resIdN0 = 2131558529;
    public static int resIdO = 2131558477;
    public static int resIdO0 = 2131558530;
    public static int resIdP = 2131558478;
    public static int resIdP0 = 2131558531;
    public static int resIdQ = 2131558479;
    public static int resIdQ0 = 2131558532;
    public static int resIdR = 2131558480;
    public static int resIdR0 = 2131558533;
    public static int resIdS = 2131558481;
    public static int resIdS0 = 2131558534;
    public static int resIdT = 2131558482;
    public static int resIdT0 = 2131558535;
    public static int resIdU = 2131558483;
    public static int resIdU0 = 2131558536;
    public static int resIdV = 2131558484;
    public static int resIdV0 = 2131558537;
    public static int resIdW = 2131558485;
    public static int resIdW0 = 2131558538;
    public static int resIdX = 2131558486;
    public static int resIdX0 = 2131558539;
    public static int resIdY = 2131558487;
    public static int resIdY0 = 2131558540;
    public static int resIdZ = 2131558488;
    public static int resIdZ0 = 2131558541;
    public static int resIdLowerA = 2131558428;
    public static int resIdLowerA0 = 2131558489;
    public static int resIdLowerA1 = 2131558542;
    public static int resIdLowerB = 2131558429;
    public static int resIdLowerB0 = 2131558490;
    public static int resIdLowerB1 = 2131558543;
    public static int resIdLowerC = 2131558430;
    public static int resIdLowerC0 = 2131558491;
    public static int resIdLowerC1 = 2131558544;
    public static int resIdLowerD = 2131558431;
    public static int resIdLowerD0 = 2131558492;
    public static int resIdLowerD1 = 2131558545;
    public static int resIdLowerE = 2131558432;
    public static int resIdLowerE0 = 2131558493;
    public static int resIdLowerE1 = 2131558546;
    public static int resIdLowerF = 2131558433;
    public static int resIdLowerF0 = 2131558494;
    public static int resIdLowerF1 = 2131558547;
    public static int resIdLowerG = 2131558434;
    public static int resIdLowerG0 = 2131558495;
    public static int resIdLowerG1 = 2131558548;
    public static int resIdLowerH = 2131558436;
    public static int resIdLowerH0 = 2131558496;
    public static int resIdLowerH1 = 2131558549;
    public static int resIdLowerI = 2131558437;
    public static int resIdLowerI0 = 2131558497;
    public static int resIdLowerI1 = 2131558550;
    public static int resIdLowerJ = 2131558438;
    public static int resIdLowerJ0 = 2131558498;
    public static int resIdLowerJ1 = 2131558551;
    public static int resIdLowerK = 2131558439;
    public static int resIdLowerK0 = 2131558499;
    public static int resIdLowerK1 = 2131558552;
    public static int resIdLowerL = 2131558443;
    public static int resIdLowerL0 = 2131558500;
    public static int resIdLowerL1 = 2131558553;
    public static int resIdLowerM = 2131558448;
    public static int resIdLowerM0 = 2131558501;
    public static int resIdLowerM1 = 2131558555;
    public static int resIdLowerN = 2131558449;
    public static int resIdLowerN0 = 2131558502;
    public static int resIdLowerN1 = 2131558556;
    public static int resIdLowerO = 2131558450;
    public static int resIdLowerO0 = 2131558503;
    public static int resIdLowerO1 = 2131558557;
    public static int resIdLowerP = 2131558451;
    public static int resIdLowerP0 = 2131558504;
    public static int resIdLowerP1 = 2131558559;
    public static int resIdLowerQ = 2131558452;
    public static int resIdLowerQ0 = 2131558505;
    public static int resIdLowerQ1 = 2131558560;
    public static int resIdLowerR = 2131558453;
    public static int resIdLowerR0 = 2131558506;
    public static int resIdLowerR1 = 2131558561;
    public static int resIdLowerS = 2131558454;
    public static int resIdLowerS0 = 2131558507;
    public static int resIdLowerS1 = 2131558562;
    public static int resIdLowerT = 2131558455;
    public static int resIdLowerT0 = 2131558508;
    public static int resIdLowerT1 = 2131558563;
    public static int resIdLowerU = 2131558457;
    public static int resIdLowerU0 = 2131558510;
    public static int resIdLowerU1 = 2131558564;
    public static int resIdLowerV = 2131558458;
    public static int resIdLowerV0 = 2131558511;
    public static int resIdLowerV1 = 2131558565;
    public static int resIdLowerW = 2131558459;
    public static int resIdLowerW0 = 2131558512;
    public static int resIdLowerW1 = 2131558566;
    public static int resIdLowerX = 2131558460;
    public static int resIdLowerX0 = 2131558513;
    public static int resIdLowerX1 = 2131558567;
    public static int resIdLowerY = 2131558461;
    public static int resIdLowerY0 = 2131558514;
    public static int resIdLowerY1 = 2131558570;
    public static int resIdLowerZ = 2131558462;
    public static int resIdLowerZ0 = 2131558515;
    public static int resIdLowerZ1 = 2131558571;

    /**
     * Final fields whose values come from the generated R class at build time.
     */
    public static final int dialogResult = R.layout.dialog_result;
    public static final int dungeon_hero_panel = R.layout.dungeon_hero_panel;
    public static final int dungeon_message = R.layout.dungeon_message;
    public static final int dungeon_story = R.layout.dungeon_story;
    public static final int heroResultItem = R.layout.hero_result_item;
    public static final int syncDialog = R.layout.sync_dialog;
    public static final int themeChooserLayout = R.layout.theme_chooser_layout;
}
