/*
 * Hosts a paged grid of picture items. init inflates the launcher layout, creates enough workspace
 * screens for the item count and wires a long-press listener; bindItems then places one shortcut
 * per bitmap by its order number. A long press on an item puts every shortcut into an editing
 * state with a delete badge and renumbers the items. In that state a click asks for confirmation
 * and deletes the item, drops an empty last screen, and tells the AlbumIsEmpty listener once the
 * grid is empty. setAnimState(UNEDITING) strips the badges and records the surviving order numbers
 * for getOrdernumberforAllItems, while a screen indicator follows page changes and stays hidden
 * for a single screen.
 */
package com.jaldetec.babycard_free.applegrid.p.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldetec.babycard_free.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MyDraglayer extends DragLayer {
	private LayoutInflater mInflater;
	static final int DEFAULT_SCREN = 0;
    public static final int UNEDITING = 0;
    public static final int EDITING = 1;
    private DragLayer mDragLayer;
    private ScreenIndicator mIndicator;
    private Workspace mWorkspace;
    private final static Object sLock = new Object();
    /**
     * Current screen shared by every instance, read and written only under sLock.
     */
    private static int sScreen = DEFAULT_SCREN;
    /**
     * Index of the item to bring into view; -1 until setScreenByItemNum or
     * setCurrentScreenByItemIndex sets it. setItemsagain reads it to pick the screen after a
     * rebuild.
     */
    private int mItemIndex=-1;
    /**
     * Starts true and is never reassigned in this class, so bindItems always passes false as the
     * last argument of addInScreen.
     */
    private boolean mDesktopLocked = true;
    private int Anim_State = UNEDITING;
    /**
     * Copy of Anim_State taken after each completed transition; getAnimState returns this copy.
     */
    public int anim_state_for_backbutton = UNEDITING;
    public View mCurrentCellLayout = null;
    public int RowNum = 0, ColumnNum = 0, VIew_Index = 0;
    int mItemCount = 0;
    private boolean mInitialized = false;
    int windowwidth = 0, windowheight = 0;
	boolean longclick = true;
	/**
	 * Used when turning an item index into a screen number; it comes from CellLayout.CELLS, not
	 * from the row and column counts passed to init.
	 */
	private int ITEMS_PER_SCREEN = CellLayout.CELLS; // 每个screen的图标数目
	private OnClickListener mOnItemClickListener = null;
	ArrayList<Integer> ordernumberforallitems;
	private Context mycontext;
	static final int MSG_SCR_INDICATOR_DECAY = 0;
	static final int SCR_INDICATOR_DECAY_DELAY = 1200;
	boolean keepIndicatorOn;
    /**
     * The context must be an Activity: it is cast to one for the layout inflater and for the
     * display size that enterEdtingMode uses to place the delete badge.
     */
    public MyDraglayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        Anim_State = UNEDITING;
        mycontext=context;
        mInflater = ((Activity)mycontext).getLayoutInflater();
        DisplayMetrics dm = new DisplayMetrics();
		
		((Activity)mycontext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		windowwidth = dm.widthPixels;
		windowheight = dm.heightPixels;
    }
    public interface AlbumIsEmpty
    {
        void onDbUpdate();
    }
    /**
     * Called from the delete dialog when the last item is removed; may stay null.
     */
    AlbumIsEmpty albumempty;
    public void setInterface(AlbumIsEmpty listener)
    {
    	albumempty = listener;
    }
    static int getScreen() {
        synchronized (sLock) {
            return sScreen;
        }
    }
    static void setScreen(int screen) {
        synchronized (sLock) {
            sScreen = screen;
        }
    }

/**
 * Only UNEDITING and EDITING are acted on. Leaving edit mode removes the badges before the state
 * changes, because resumeAppleGrid does nothing unless the state is still EDITING. Entering edit
 * mode sets the state inside enterEdtingMode.
 */
public void setAnimState(int state){
 if(state==UNEDITING)
 {
	 resumeAppleGrid();
	 Anim_State=state;
     anim_state_for_backbutton=Anim_State;
 }
 else if(state==EDITING){
	 enterEdtingMode();
 }
}

public  int getAnimState(){
	return anim_state_for_backbutton;
}
public void setScreenByItemNum(int ItemIndex)
{
	mItemIndex=ItemIndex;
}

 public void setCurrentScreenByItemIndex(int index){  //根据所要添加的item的ChildNumber来设置显示在哪一页
	 mItemIndex=index;
	 int screennumber=-1;
	 Workspace w=mWorkspace;
	 // Index 0 always shows the first screen.
	 if(mItemIndex==0)
	 {
		 w.setCurrentScreen(0);
		 mIndicator.setWorkspace(w);
        indicateScreen(DEFAULT_SCREN);  
	 }
	 else
	 {
		 //按screen
		 screennumber=mItemIndex/ITEMS_PER_SCREEN;
		 // When ITEMS_PER_SCREEN is 9, index 20 gives screen 2 and index 8 gives screen 0. The
		 // switch is skipped only when the quotient exceeds the screen count; the indicator is
		 // re-bound either way.
		 if(screennumber<=w.getChildCount())
		 {
			 w.setCurrentScreen(screennumber);
			 mIndicator.setWorkspace(w);
			 indicateScreen(screennumber);
		 }
		 else
			 mIndicator.setWorkspace(w);
	 }
 }
 
 /**
  * Falls back to 0 before init has found the workspace.
  */
 public int getCurrenScreen(){
	 int c=0;
	 if(mWorkspace!=null)
	 { 
		 c=mWorkspace.getCurrentScreen();
	 }
	 return c;
 }
 
 /**
  * These decide whether the long-press listener acts; a long press is still consumed while
  * disabled.
  */
 public void setHoldEnable(){
	 longclick=true;
 }
 
 public void setHoldDisable(){
	 longclick=false;
 }
 
 /**
  * Holds the value computed by the last click outside edit mode.
  */
 public int getViewIndex(){
	 return VIew_Index;
 }
 public ArrayList<Integer> getOrdernumberforAllItems(){
	 return ordernumberforallitems;
 }
 
/**
 * The first call builds the views; later calls rebuild the screens in place instead of inflating
 * the layout again.
 */
public void init(int itemcount,int column,int row){
	 if(!mInitialized)
	 {
		 mInitialized=true;
		 setupViews(itemcount, column, row);
	 }
	 else
	 {
		 setItemsagain(itemcount, column, row);
	 }
}

/**
 * Does nothing, not even a state change, while the workspace is null. Each item gets its own
 * drawable from a freshly opened raw resource, closed once the drawable is built. Negative top
 * values shift the badge up from the left drawable slot. For example, an item 100 px tall on an
 * unlisted screen size gives top 9-50=-41 and bounds (-6,-41,24,-11). The items are renumbered
 * before the state becomes EDITING.
 */
private void enterEdtingMode()
{
	if(mWorkspace!=null)
	{
			for(int i=0;i<mWorkspace.getChildCount();i++)
			{
				CellLayout currentcellLayout = (CellLayout) mWorkspace.getChildAt(i);
				for (int j = 0; j < currentcellLayout.getChildCount(); j++) {
					InputStream is=((Activity)mycontext).getBaseContext().getResources().openRawResource(R.drawable.delete_page);
					BitmapDrawable bmpDraw = new BitmapDrawable(is); 
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// place the delete badge for the known screen sizes
					if(windowwidth==480&&(windowheight==800||windowheight==854))
						bmpDraw.setBounds(-6, -71, 24, -41);
					else if(windowwidth==600&&windowheight==1024)
						bmpDraw.setBounds(-6, -93, 24, -63);
					else {
						// other screens: the same top left corner, from the item's own height
						int top = 9 - currentcellLayout.getChildAt(j).getHeight() / 2;
						bmpDraw.setBounds(-6, top, 24, top + 30);
					}
					TextView itemView = (TextView) currentcellLayout.getChildAt(j);

					itemView.setCompoundDrawables(bmpDraw, null, null, null);
				}
			}
			resetItemChildNumber();
			Anim_State = EDITING;
			anim_state_for_backbutton=Anim_State;
	}
}

/**
 * Adds only the screens beyond the first. For example, 20 items on a 3x3 grid give (20-9)/9=1 with
 * remainder 2, so two screens are added; counts up to one screen add none. The workspace, drag
 * layer and indicator found here are used by every later method, so this must run before
 * bindItems.
 */
private void setupViews(int count,int column,int row)
{
  LayoutInflater inflater = (LayoutInflater) mycontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  View layout = inflater.inflate(R.layout.launcher, this);
  RowNum = row;
  ColumnNum = column;
  mItemCount = count;
  int screen_item_num = RowNum*ColumnNum;
  // The drag layer is a child of the inflated layout, not this view.
  mDragLayer = (DragLayer) layout.findViewById(R.id.drag_layer);
  DragLayer dragLayer = mDragLayer;
  mWorkspace = (Workspace) dragLayer.findViewById(R.id.workspace);
  Workspace workspace = mWorkspace;                 
  if(mItemCount>screen_item_num)
  {
    int screennumber=(mItemCount-screen_item_num)/screen_item_num;
    int remainder=(mItemCount-screen_item_num)%screen_item_num;
    if(remainder!=0)screennumber++;
    for(int i=0;i<screennumber;i++){
     CellLayout cell = (CellLayout) inflater.inflate(R.layout.workspace_screen, null);
     workspace.addView(cell);
    }
  }
  mIndicator = (ScreenIndicator) dragLayer.findViewById(R.id.screen_indicator);
  mIndicator.setWorkspace(workspace);
  indicateScreen(DEFAULT_SCREN);
  // Hides the indicator for a single screen even when keepIndicatorOn let indicateScreen show it.
  if (mWorkspace.getChildCount() == 1)
  {
   mIndicator.setVisibility(View.GONE);
  }
  // Returns true for every long press, so the event is consumed even when longclick is off or the
  // cell has no tag. A press on an item is redirected to its parent cell layout, whose tag
  // describes the pressed cell.
  workspace.setOnLongClickListener(new OnLongClickListener()
  {
   @Override
   public boolean onLongClick(View v) 
   {

    if (longclick) {
     if (!(v instanceof CellLayout)) {
      v = (View) v.getParent();
      mCurrentCellLayout = v;
     }
     CellLayout.CellInfo cellInfo = (CellLayout.CellInfo) v.getTag();
     if (cellInfo == null)
      ;
     else {
      switch (Anim_State) {
      case UNEDITING:
       // A press on an item outside edit mode first enters edit mode, then runs the same drag
       // logic as EDITING.
       if (cellInfo.cell != null) {
        enterEdtingMode();
       }
       if (mWorkspace.allowLongPress()) {
        // A valid empty cell blocks further long presses; an occupied cell starts a move drag.
        if (cellInfo.cell == null) {
         if (cellInfo.valid) {
          mWorkspace.setAllowLongPress(false);
         }
        } else {
         mWorkspace.startDrag(cellInfo, DragController.DRAG_ACTION_MOVE);
        }
       }
       break;
      case EDITING:
       if (mWorkspace.allowLongPress()) {
        if (cellInfo.cell == null) {
         if (cellInfo.valid) {
          mWorkspace.setAllowLongPress(false);
         }
        } else {
         mWorkspace.startDrag(cellInfo, DragController.DRAG_ACTION_MOVE);
        }
       }
       break;
      }
     }
    }
    return true;
   }
 });
 // Wires the workspace and drag layer to each other and gives the workspace this view as its
 // launcher.
 workspace.setDragger(dragLayer);
 workspace.setLauncher(this);
 dragLayer.setDragScoller(workspace);

}
 /**
  * Empties the first screen and drops the others, walking down from the last index so a removal
  * does not shift the screens still to visit. Screen 0 stays in place.
  */
 public void removeItems() {
 if (mIndicator != null) {
  mIndicator.setVisibility(View.GONE);
 }

 if (mWorkspace != null) {
  CellLayout c = (CellLayout) mWorkspace.getChildAt(0);
  if (c != null) {
   c.removeAllViews();
  }
  for (int i = mWorkspace.getChildCount() - 1; i > 0; i--) {
   mWorkspace.removeViewAt(i);
  }
 }
}

/**
 * Rebuilds the screens for a new count without inflating again, so setupViews must already have
 * run. Only the screen count uses the new row and column; RowNum, ColumnNum and mItemCount keep
 * their earlier values.
 */
private void setItemsagain(int count,int column,int row)
{
 LayoutInflater inflater = (LayoutInflater) mycontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 CellLayout c = (CellLayout) mWorkspace.getChildAt(0);
 c.removeAllViews();
 for(int i=mWorkspace.getChildCount()-1;i>0;i--)
  {
   mWorkspace.removeViewAt(i);
  }

    int screen_item_num = row*column;
  if(count>screen_item_num)
  {
    int screennumber=(count-screen_item_num)/screen_item_num;
    int remainder=(count-screen_item_num)%screen_item_num;
    if(remainder!=0)screennumber++;
    for(int i=0;i<screennumber;i++){
     CellLayout cell = (CellLayout) inflater.inflate(R.layout.workspace_screen, null);
     mWorkspace.addView(cell); 
    }
  }
   Workspace w=mWorkspace;
  int screennumber=-1;
  // An mItemIndex of -1, its starting value, reaches the else branch as -1/ITEMS_PER_SCREEN, which
  // Java truncates to 0, so the first screen is shown.
  if(mItemIndex==0)
  {      
   w.setCurrentScreen(0);
   mIndicator.setWorkspace(w);
   indicateScreen(DEFAULT_SCREN);      
  }
  else
  {
   screennumber=mItemIndex/ITEMS_PER_SCREEN;
   if(screennumber<=w.getChildCount())
   {
    w.setCurrentScreen(screennumber);
    mIndicator.setWorkspace(w);
    indicateScreen(screennumber);
   }
   else
    mIndicator.setWorkspace(w);
  }
  // Installs the listener again with the same logic as in setupViews.
  w.setOnLongClickListener(new OnLongClickListener()
  {
   @Override
   public boolean onLongClick(View v) 
   {

    if (longclick) {
     if (!(v instanceof CellLayout)) {
      v = (View) v.getParent();
      mCurrentCellLayout = v;
     }
     CellLayout.CellInfo cellInfo = (CellLayout.CellInfo) v.getTag();
     if (cellInfo == null)
      ;
     else {
      switch (Anim_State) {
      case UNEDITING:
       if (cellInfo.cell != null) {
        enterEdtingMode();
       }
       if (mWorkspace.allowLongPress()) {
        if (cellInfo.cell == null) {
         if (cellInfo.valid) {
          mWorkspace.setAllowLongPress(false);
         }
        } else {
         mWorkspace.startDrag(cellInfo, DragController.DRAG_ACTION_MOVE);
        }
       }
       break;
      case EDITING:
       if (mWorkspace.allowLongPress()) {
        if (cellInfo.cell == null) {
         if (cellInfo.valid) {
          mWorkspace.setAllowLongPress(false);
         }
        } else {
         mWorkspace.startDrag(cellInfo, DragController.DRAG_ACTION_MOVE);
        }
       }
       break;
      }
     }
    }
    return true;
   }
 });

  if (mWorkspace.getChildCount() == 1) 
  {
    mIndicator.setVisibility(View.GONE);
  }
  w.setDragger(mDragLayer);
       w.setLauncher(this);
       mDragLayer.setDragScoller(w);
}
 boolean isWorkspaceLocked() {
     return mDesktopLocked;
 }
/**
 * A null bitmap is ignored. RowNum serves as the line width. With RowNum 3 and ColumnNum 4, number
 * 14 lands on screen 14/12=1 at cellX 14%3=2 and cellY (14/3)%4=0. handleOnItemClick inverts this
 * mapping: 2+0*3+1*12=14.
 */
public void bindItems( BitmapDrawable bmp,int ordernumber) {
 if(bmp==null);
 else{
 final Workspace workspace = mWorkspace;
 final boolean locked = mDesktopLocked;
 
  final ApplicationInfo item = new ApplicationInfo();
  item.screen=ordernumber/(RowNum*ColumnNum);
  item.cellX=ordernumber%RowNum;
  item.cellY=(ordernumber/RowNum)%ColumnNum;
  item.icon = bmp;
  item.ChildNumber = ordernumber;
  // Cleared so that createShortcut always turns the bitmap into a thumbnail.
  item.filtered=false;
  final View shortcut = createShortcut(item);

  workspace.addInScreen(shortcut, item.screen, item.cellX, item.cellY, 1, 1,!locked);
 }
}

public void resetItemChildNumber()
{
	int count=0;
	for(int i=0;i<mWorkspace.getChildCount();i++)
	{
		CellLayout currentcellLayout = (CellLayout) mWorkspace.getChildAt(i);
		for (int j = 0; j < currentcellLayout.getChildCount(); j++) {
			ItemInfo item=(ItemInfo) currentcellLayout.getChildAt(j).getTag();
			// Numbers every item densely in screen order. The third child on the second screen of
			// a 3x3 grid becomes 9+2=11. With no children at all, mItemCount ends at 0.
			item.ChildNumber=i*RowNum*ColumnNum+j;	
			// count follows the last item's number plus one, not the number of items. With 5 items
			// on screen 0 and 2 on screen 1 of a 3x3 grid, the numbers are 0-4 and 9-10, and
			// mItemCount becomes 11.
			count=i*RowNum*ColumnNum+j+1;
		}
	}
	mItemCount=count;
}

/**
 * Acts only in EDITING and leaves Anim_State for setAnimState to change. Badges are removed and
 * each remaining item's ChildNumber is collected in screen and child order. Numbers were assigned
 * when edit mode began, so a deleted item's number is simply absent. For example, nine items on
 * one 3x3 screen with one deleted give eight numbers and one -1.
 */
public void resumeAppleGrid()
{
	if(Anim_State==EDITING)
	{
		ordernumberforallitems=new ArrayList<Integer>();
		for(int i=0;i<mWorkspace.getChildCount();i++)
		{
			CellLayout currentcellLayout = (CellLayout) mWorkspace.getChildAt(i);
			
			for (int j = 0; j < currentcellLayout.getChildCount(); j++) {
				TextView itemView = (TextView) currentcellLayout.getChildAt(j);
				itemView.setCompoundDrawablesWithIntrinsicBounds(null,
						null,null,null);
				ItemInfo item=(ItemInfo) currentcellLayout.getChildAt(j).getTag();
				ordernumberforallitems.add(item.ChildNumber);
			}
		}
		this.requestLayout();
		// Pads the list with -1 up to the item count recorded by the last renumbering, so the list
		// is never shorter than mItemCount.
		for(int i=ordernumberforallitems.size();i<mItemCount;i++)
		{
			ordernumberforallitems.add(-1);
		}
		this.requestLayout();
		 
	}
}
    /**
     * Each shortcut copies the listener when it is created, so it must be set before bindItems;
     * later changes do not reach existing shortcuts.
     */
    public void setOnItemClickListener(OnClickListener l) {
        mOnItemClickListener = l;
    }

    /**
     * Outside edit mode, computes VIew_Index from the clicked cell's tag as
     * cellX+cellY*RowNum+screen*RowNum*ColumnNum. In edit mode it only opens the confirmation
     * dialog; the deletion runs later, when OK is pressed.
     */
    public void handleOnItemClick(View v) {
        // Keeps the clicked shortcut itself, since v may be replaced by its parent below.
        final View clickedView=v;
     switch(Anim_State){
     case UNEDITING:
    	 if (!(v instanceof CellLayout)) {
				v = (View) v.getParent();
				mCurrentCellLayout = v;
			}
    
				CellLayout.CellInfo cellInfo = (CellLayout.CellInfo) v.getTag();
				VIew_Index=cellInfo.cellX+cellInfo.cellY*RowNum+cellInfo.screen*(RowNum*ColumnNum);
    		 break;
     case EDITING:
		    View view = LayoutInflater.from(mycontext).inflate(R.layout.dialog_content, null); 
			TextView tv = (TextView) view.findViewById(R.id.dialog_content_msg);
			if (tv != null) {
				tv.setText(R.string.confirm_to_delete_card);
			}
    	new AlertDialog.Builder(mycontext)
		.setView(view)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// The last screen is checked before the deletion, so an empty trailing screen left
				// by an earlier delete is dropped now. The first screen is never removed.
				CellLayout lastcelllayout = (CellLayout) mWorkspace
						.getChildAt(mWorkspace.getChildCount() - 1);
				int lastScreenItemCount = lastcelllayout.getChildCount();
				if ((lastScreenItemCount == 0) && (mWorkspace.getChildCount() > 1))
				{				
					mWorkspace.removeViewAt(mWorkspace.getChildCount()-1);
				}
				mWorkspace.deleteView(clickedView);
				    if (mWorkspace.getChildCount() == 1 && mIndicator != null) {
					mIndicator.setVisibility(View.GONE);
				}
				    // Only an empty grid reduced to one screen triggers the callback.
				    if(mWorkspace.getChildCount() == 1 && ((CellLayout) mWorkspace.getChildAt(0)).getChildCount()==0)
				    { 
				    	if(albumempty!=null)
				    	{
				    		albumempty.onDbUpdate();
				    	}
				    }
			}
		}).setNegativeButton(R.string.cancel,null).show();

	

 		break;
}
 }  
    /**
     * Inflates against the current screen only for layout parameters; addInScreen places the view
     * afterwards.
     */
    View createShortcut(ApplicationInfo info) {
        return createShortcut(R.layout.application,(ViewGroup) mWorkspace.getChildAt(mWorkspace.getCurrentScreen()),info);
    }
    View createShortcut(int layoutResId, ViewGroup parent, ApplicationInfo info) {
     final TextView favorite = (TextView) mInflater.inflate(layoutResId, parent, false);

        // The thumbnail is made once per ApplicationInfo; filtered marks it as done.
        if (!info.filtered) {
            info.icon = Utilities.createIconThumbnail(info.icon, mycontext);
            info.filtered = true;
        }
        
        favorite.setBackgroundDrawable(info.icon);
        // resetItemChildNumber and resumeAppleGrid later read this tag back as ItemInfo.
        favorite.setTag(info);
        favorite.setOnClickListener(mOnItemClickListener);

       return favorite;
    }
    /**
     * Each call cancels the pending decay message and schedules a new one 1200 ms later, so rapid
     * page changes restart the delay. Does nothing before setupViews has found the indicator.
     */
    void indicateScreen(int screen) {
        if (mIndicator != null) {
          
            mIndicator.setScreen(screen, mWorkspace.getChildCount());
            showIndicator(); 
            mScreenHandler.removeMessages(MSG_SCR_INDICATOR_DECAY);
           mScreenHandler.sendEmptyMessageDelayed(MSG_SCR_INDICATOR_DECAY, SCR_INDICATOR_DECAY_DELAY);
            mIndicator.invalidate();
        }
    }
    /**
     * Shows the indicator when there are several screens or keepIndicatorOn is set; it never hides
     * it.
     */
    void showIndicator() {
     if (mWorkspace.getChildCount() > 1) {
         mIndicator.setVisibility(View.VISIBLE);
     }
     if (keepIndicatorOn) {
         mIndicator.setVisibility(View.VISIBLE);
     }
    }
    Handler mScreenHandler=new ScreenHandler();
    /**
     * Receives the decay message that indicateScreen schedules.
     */
    class ScreenHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) { 
                case MSG_SCR_INDICATOR_DECAY:
                    if (mIndicator != null && 
                            mIndicator.getVisibility() == View.VISIBLE &&
                            !keepIndicatorOn) {
             }
            }
        }
    };


}
