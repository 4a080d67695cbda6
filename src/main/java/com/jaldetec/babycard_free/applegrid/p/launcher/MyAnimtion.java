/*
 * Builds ready-to-use view animations for launcher icons and works out how an icon must move
 * within a three-column grid. The rotation is a small repeating wobble around the icon's center,
 * the translation lasts 400 ms, and the scale grows an icon from nothing to 1.4 times its size.
 * moveDirction turns a shift of one cell forward or back into translate distances in multiples of
 * the icon size passed to the constructor. calculateCellXY gives the grid cell reached by the same
 * one-step shift. None of Animation's own behavior is overridden, so instances serve as a factory
 * for these results.
 */
package com.jaldetec.babycard_free.applegrid.p.launcher;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class MyAnimtion extends Animation {
	/** 图标的宽度 */
   int bitmapwidth=0;
	/** 图标的高度 */
   int bitmapheight=0;
   /**
    * Stores the icon width and height that moveDirction multiplies into translation distances; no
    * other method reads them.
    */
   MyAnimtion(int mbitmapwidth,int mbitmapheight ){
   	this.bitmapwidth=mbitmapwidth;
   	this.bitmapheight=mbitmapheight;
   }
   /**
    * 抖动的动画效果，返回一个效果
    */
   public Animation get_RotateAnimation(int shakeVariant){
   	RotateAnimation rotateAnimation=null;
   	// Only values 1 to 15 build an animation; any other value leaves rotateAnimation null before
   	// the repeat count is set.
   	switch (shakeVariant) {
		case 1:
	   	// Each case rotates from 0 to a small signed angle between 2.5 and 5 degrees, pivoting on
	   	// the view's center (0.5 of its own size), with its own duration from 100 to 200 ms, so
	   	// icons given different variants wobble out of step.
	   	rotateAnimation=new RotateAnimation(0, 5,Animation.RELATIVE_TO_SELF, 0.5f, 
	               Animation.RELATIVE_TO_SELF, 0.5f);
	    rotateAnimation.setDuration(170);
			break;
		case 2:
		   	rotateAnimation=new RotateAnimation(0, -3,Animation.RELATIVE_TO_SELF, 0.5f, 
		               Animation.RELATIVE_TO_SELF, 0.5f);
		    rotateAnimation.setDuration(190);
			break;
		case 3:
		   	rotateAnimation=new RotateAnimation(0, 4,Animation.RELATIVE_TO_SELF, 0.5f, 
		               Animation.RELATIVE_TO_SELF, 0.5f);
		    rotateAnimation.setDuration(160);
			break;
		case 4:
		   	rotateAnimation=new RotateAnimation(0, -3.5f,Animation.RELATIVE_TO_SELF, 0.5f, 
		               Animation.RELATIVE_TO_SELF, 0.5f);
		    rotateAnimation.setDuration(190);
			break;
		case 5:
		   	rotateAnimation=new RotateAnimation(0, 4.5f,Animation.RELATIVE_TO_SELF, 0.5f, 
		               Animation.RELATIVE_TO_SELF, 0.5f);
		    rotateAnimation.setDuration(200);
			break;
		case 6:
		   	rotateAnimation=new RotateAnimation(0, -5,Animation.RELATIVE_TO_SELF, 0.5f, 
		               Animation.RELATIVE_TO_SELF, 0.5f);
		    rotateAnimation.setDuration(180);
			break;
		case 7:
		   	rotateAnimation=new RotateAnimation(0, 3,Animation.RELATIVE_TO_SELF, 0.5f, 
		               Animation.RELATIVE_TO_SELF, 0.5f);
		    rotateAnimation.setDuration(150);
			break;
		case 8:
		   	rotateAnimation=new RotateAnimation(0, -3.5f,Animation.RELATIVE_TO_SELF, 0.5f, 
		               Animation.RELATIVE_TO_SELF, 0.5f);
		    rotateAnimation.setDuration(100);
			break;
		case 9:
		   	rotateAnimation=new RotateAnimation(0, 4,Animation.RELATIVE_TO_SELF, 0.5f, 
		               Animation.RELATIVE_TO_SELF, 0.5f);
		    rotateAnimation.setDuration(190);
			break;
		case 10:
		   	rotateAnimation=new RotateAnimation(0, -4,Animation.RELATIVE_TO_SELF, 0.5f, 
		               Animation.RELATIVE_TO_SELF, 0.5f);
		    rotateAnimation.setDuration(180);
			break;
		case 11:
		   	rotateAnimation=new RotateAnimation(0, 3.5f,Animation.RELATIVE_TO_SELF, 0.5f, 
		               Animation.RELATIVE_TO_SELF, 0.5f);
		    rotateAnimation.setDuration(190);
			break;
		case 12:
		   	rotateAnimation=new RotateAnimation(0, -2.5f,Animation.RELATIVE_TO_SELF, 0.5f, 
		               Animation.RELATIVE_TO_SELF, 0.5f);
		    rotateAnimation.setDuration(160);
			break;
		case 13:
		   	rotateAnimation=new RotateAnimation(0, 2.5f,Animation.RELATIVE_TO_SELF, 0.5f, 
		               Animation.RELATIVE_TO_SELF, 0.5f);
		    rotateAnimation.setDuration(170);
			break;
		case 14:
		   	rotateAnimation=new RotateAnimation(0, 4,Animation.RELATIVE_TO_SELF, 0.5f, 
		               Animation.RELATIVE_TO_SELF, 0.5f);
		    rotateAnimation.setDuration(100);
			break;
		case 15:
		   	rotateAnimation=new RotateAnimation(0, -5,Animation.RELATIVE_TO_SELF, 0.5f, 
		               Animation.RELATIVE_TO_SELF, 0.5f);
		    rotateAnimation.setDuration(160);
			break;
		default:
			break;
		}
		 //设置重复次数 
		rotateAnimation.setRepeatCount(Animation.INFINITE);
	  return rotateAnimation;
   }
   /**
    * 位移动画特效
    * @param m_fromxDelta 相对x轴移动
    * @param m_toxDelta
    * @param m_fromyDelta 相对y轴移动
    * @param m_toyDelta
    */
   public Animation get_TranslateAnimation(float m_fromxDelta,float m_toxDelta,float m_fromyDelta,float m_toyDelta,int m_repeatCount){

    // The deltas are offsets from the view's current position, in the order from-x, to-x, from-y,
    // to-y, which matches the array built by moveDirction.
    TranslateAnimation translateAnimation=new TranslateAnimation(m_fromxDelta, m_toxDelta, m_fromyDelta, m_toyDelta);
    translateAnimation.setDuration(400);
    //设置重复次数 
    translateAnimation.setRepeatCount(m_repeatCount);
		// Keeps the view drawn at its end offset once the last repeat finishes, instead of
		// snapping back.
		translateAnimation.setFillAfter(true);
	  return translateAnimation;
   }
   /**
    * 放大的动画效果，返回一个效果
    */
   public Animation get_ScaleAnimation(){
  	Animation scaleAnimation = new ScaleAnimation(0,1.4f,0,1.4f, Animation.RELATIVE_TO_SELF, 0.5f, 
       Animation.RELATIVE_TO_SELF, 0.5f); 
    scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
    //设置重复次数 
    scaleAnimation.setRepeatCount(Animation.INFINITE);
	  return scaleAnimation;
   }
   /**
    * 获得某个图标在通过位移要去的目标位置
    * @param itemid 图标id
    * @param direction 1向下再向上位移；-1向上再向下位移
    */
    public int[] moveDirction(int itemid,int direction){
    	// Filled as {fromX, toX, fromY, toY}, ready for get_TranslateAnimation; the from values
    	// are always 0, so each move starts at the icon's current spot.
    	int movexy[]=new int[4];
    	// Direction -1 moves one icon width left and two heights down, whatever the item id.
    	if(direction==-1){
    		movexy[0]=0;
    		movexy[1]=-bitmapwidth;
    		movexy[2]=0;
    		movexy[3]=2*bitmapheight;
    	}else{
		    // itemid%3 is the column. With direction 1, columns 0 and 1 move one width right, and
		    // column 2 wraps to the start of the next row. For example, with width 60, height 80
		    // and itemid 5, the result is {0,-120,0,80}. Any direction other than 1 or -1 shifts
		    // one cell back instead. A negative itemid hits the default case and returns all
		    // zeros.
		    switch (itemid%3) {
				case 0:
					if(direction==1){
						movexy[0]=0;
						movexy[1]=bitmapwidth;
						movexy[2]=0;
						movexy[3]=0;
					}else{
						movexy[0]=0;
						movexy[1]=2*bitmapwidth;
						movexy[2]=0;
						movexy[3]=-bitmapheight;
					}
					break;
				case 1:
					if(direction==1){
						movexy[0]=0;
						movexy[1]=bitmapwidth;
						movexy[2]=0;
						movexy[3]=0;
					}else{
						movexy[0]=0;
						movexy[1]=-bitmapwidth;
						movexy[2]=0;
						movexy[3]=0;
					}
					break;
				case 2:
					if(direction==1){
						movexy[0]=0;
						movexy[1]=-2*bitmapwidth;
						movexy[2]=0;
						movexy[3]=bitmapheight;
					}else{
						movexy[0]=0;
						movexy[1]=-bitmapwidth;
						movexy[2]=0;
						movexy[3]=0;
					}
					break;
				default:
					break;
				}
    	}
	    
	    return movexy;
    }
    /**
     * 根据图标id计算以0 1 2 0 1 2...排列的格子坐标
     * @param item_id 图标id
     * @param direction -1时需要移动
     */
    public int [] calculateCellXY(int item_id,int direction){
    	int[] cellxy=new int[2];
    	// With direction 1, id k lands on grid index k+1, giving x=(k+1)%3 and y=(k+1)/3. For
    	// example, id 2 gives (0,1). Only ids 0 to 7 are mapped.
    	if(direction==1){
        switch (item_id) {
			case 0:
				cellxy[0]=1;
				cellxy[1]=0;
				break;
			case 1:
				cellxy[0]=2;
				cellxy[1]=0;
				break;
			case 2:
				cellxy[0]=0;
				cellxy[1]=1;
				break;
			case 3:
				cellxy[0]=1;
				cellxy[1]=1;
				break;
			case 4:
				cellxy[0]=2;
				cellxy[1]=1;
				break;
			case 5:
				cellxy[0]=0;
				cellxy[1]=2;
				break;
			case 6:
				cellxy[0]=1;
				cellxy[1]=2;
				break;
			case 7:
				cellxy[0]=2;
				cellxy[1]=2;
				break;
			default:
				break;
			}
    	}else{
        // With any other direction, id k lands on index k-1, for ids 1 to 8. For example, id 4
        // gives (0,1).
        switch (item_id) {
        case 1:
					cellxy[0]=0;
					cellxy[1]=0;
					break;
				case 2:
					cellxy[0]=1;
					cellxy[1]=0;
					break;
				case 3:
					cellxy[0]=2;
					cellxy[1]=0;
					break;
				case 4:
					cellxy[0]=0;
					cellxy[1]=1;
					break;
				case 5:
					cellxy[0]=1;
					cellxy[1]=1;
					break;
				case 6:
					cellxy[0]=2;
					cellxy[1]=1;
					break;
				case 7:
					cellxy[0]=0;
					cellxy[1]=2;
					break;
				case 8:
					cellxy[0]=1;
					cellxy[1]=2;
					break;
				default:
					break;
				}
    	}

    	// Ids outside the mapped range leave the cell at (0,0).
    	return cellxy;
    	
    }
}
