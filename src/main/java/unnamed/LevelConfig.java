/*
 * Global layout parameters for the level, kept as static fields that other code reads directly.
 * applyLevelLayout picks a set of values by Screen.screenMode and overwrites the fields, while
 * moveSpeed and colors keep their initial values. A mode with no case leaves every field as it
 * was. groundLanes is assigned only for modes 5 and above, so after modes 2 to 4 it keeps an
 * earlier value or stays null.
 */
package unnamed;

public class LevelConfig {
	public static int moveSpeed=5;
	public static int colors[]={0xffffff,0x2bfc2a,0x4f4ffa,0xbb38d7,0xff9632};
	public static int[] platformSizes;
	public static int gapHeight;
	public static int speeds[];
	public static int groundLanes[];
	public static int lanes[];
	public static int[][] bounds;
	public static int stepHeight;
	public static int groundY;
	public static int groundStep;
	public static int limitX;
	public static int startX;
	public static int playerY;
	public static int jumpHeight;
	public static int targetY;
	public static int bottomY;

	/**
	 * Reads Screen.screenMode at call time, so it must run again if the mode changes.
	 */
	public static void applyLevelLayout() {
		switch(Screen.screenMode){
		case 2:
		case 3:
			// The expressions are constants: platformSizes becomes {80, 182} and groundY 185.
			platformSizes=new int[]{420-340,662-480};
			speeds=new int[]{0,0};
			lanes=new int[]{0,0};
			// bounds always holds three pairs; the middle pair's first value is 25 above the
			// others, and the second values rise by 40, here 90, 130, 170.
			bounds=new int[][]{new int[]{25,90},new int[]{50,130},new int[]{25,170}};
			
			gapHeight=35;
			stepHeight=10/2;
			groundY=370/2;		
			groundStep=10/2;
			limitX=200;
			startX=80;
			playerY=174;
			jumpHeight=90;
			targetY=194;
			bottomY=140;
			break;
		case 4:
			platformSizes=new int[]{420-340,662-490};
			speeds=new int[]{0,0};
			lanes=new int[]{60,1};
			bounds=new int[][]{new int[]{25,100},new int[]{50,140},new int[]{25,180}};

			gapHeight=35;
			stepHeight=10/2;
			groundY=394/2;		
			groundStep=10/2;
			limitX=212;
			startX=80;
			playerY=372/2;
			jumpHeight=90;
			targetY=412/2;
			bottomY=150;
			break;
		case 5:
			platformSizes=new int[]{420-340,662-480};
			speeds=new int[]{0,0};
			groundLanes=new int[]{100,100};
			lanes=new int[]{0,2};
			bounds=new int[][]{new int[]{35,90},new int[]{60,130},new int[]{35,170}};
			gapHeight=35;
			stepHeight=10/2;
			groundY=370/2;		
			groundStep=10/2;
			limitX=200;
			startX=80;
			playerY=174;
			jumpHeight=90;
			targetY=194;
			bottomY=140;
			break;
		case 6:
		// Modes 6 and 61 share one layout. Mode 62 matches it except for a few smaller values, for
		// example groundY 282 instead of 295 and limitX 297 instead of 310.
		case 61:
			platformSizes=new int[]{420-340,662-377};
			speeds=new int[]{0,0};
			groundLanes=new int[]{100,100};
			lanes=new int[]{0,22};
			bounds=new int[][]{new int[]{40,160},new int[]{65,200},new int[]{40,240}};
			gapHeight=60;
			stepHeight=20/2;
			groundY=590/2;		
			groundStep=20/2;
			limitX=620/2;
			startX=10;
			playerY=524/2;
			jumpHeight=100/2;
			targetY=534/2;
			bottomY=210;
			break;
		case 7:
			platformSizes=new int[]{420-340,662-454};
			speeds=new int[]{0,0};
			groundLanes=new int[]{100,100};
			lanes=new int[]{0,5};
			bounds=new int[][]{new int[]{65,120},new int[]{90,160},new int[]{65,200}};
			gapHeight=40;
			stepHeight=10/2;
			groundY=430/2;		
			groundStep=10/2;
			limitX=460/2;
			startX=80;
			playerY=404/2;
			jumpHeight=174/2;
			targetY=450/2;
			bottomY=320/2;
			break;
		case 8:
			// Mode 8 has the largest gap, step and ground values: gapHeight 90, stepHeight 30,
			// groundY 325.
			platformSizes=new int[]{420-340,662-342};
			speeds=new int[]{0,0};
			groundLanes=new int[]{100,100};
			lanes=new int[]{0,20};
			bounds=new int[][]{new int[]{80,170},new int[]{105,210},new int[]{80,250}};
			gapHeight=90;
			stepHeight=60/2;
			groundY=650/2;		
			groundStep=60/2;
			limitX=680/2;
			startX=60/2;
			playerY=584/2;
			jumpHeight=140/2;
			targetY=594/2;
			bottomY=420/2;
			break;
		case 62:
			platformSizes=new int[]{420-340,662-382};
			speeds=new int[]{0,0};
			groundLanes=new int[]{100,100};
			lanes=new int[]{0,22};
			bounds=new int[][]{new int[]{40,160},new int[]{65,200},new int[]{40,240}};
			gapHeight=60;
			stepHeight=20/2;
			groundY=564/2;		
			groundStep=20/2;
			limitX=594/2;
			startX=10;
			playerY=498/2;
			jumpHeight=100/2;
			targetY=508/2;
			bottomY=210;
			break;
		}
	}
}
