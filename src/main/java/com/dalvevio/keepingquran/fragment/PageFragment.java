/*
 * Shows one page image, loaded from local storage or downloaded by a LoadPageTask, inverted in
 * night mode, and draws verse highlights onto copies of it. Two bitmaps are kept: originalBitmap,
 * the page without highlights, and imageBitmap, whatever is on screen; each highlight starts from
 * a fresh copy of originalBitmap, and restoreOriginal shows such a copy again. Touches are mapped
 * into bitmap pixels and passed with the page's verse point map, which loadPageRects fills from
 * the database on first use, to the host's PageActionListener on long press and double tap.
 * scheduleHighlight works on its own thread, waits for the image, draws, and posts the result to
 * the UI thread. The host activity is cast both to PageActionListener and to AppCompatActivity.
 */
package com.dalvevio.keepingquran.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvevio.keepingquran.ErrorReporter;
import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.adapter.ReadingPosition;
import com.dalvevio.keepingquran.data.database.DatabaseManager;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;
import com.dalvevio.keepingquran.service.DownloadTask;
import com.dalvevio.keepingquran.util.AnchorRect;
import com.dalvevio.keepingquran.util.DisplayUtil;
import com.dalvevio.keepingquran.util.StorageUtil;
import com.dalvevio.keepingquran.util.TouchImageView;
import com.parse.ParseObject;

import java.io.File;
import java.util.TreeMap;

public class PageFragment extends Fragment {
    private PageActionListener callback;
    /**
     * Size the page view is laid out with; pageHeight is always derived from screenWidth.
     */
    private int screenWidth,pageHeight;
    private int pageNumber;
    private File pageFile;
    private boolean nightMode;
    /**
     * Position of the last ACTION_DOWN, in bitmap pixels rather than view pixels.
     */
    private float touchX,touchY;
    private ScrollView scrollView;
	/**
	 * Cleared in onDestroy; loadBitmap and scheduleHighlight check it so no work starts for a
	 * destroyed fragment.
	 */
	private boolean active=true;
    private TouchImageView pageView;
    private Bitmap imageBitmap;
    private TextView errorView;
    private Bitmap originalBitmap;
    private ProgressBar progressBar;
    /**
     * Verse id to reading position in 456x672 reference coordinates; volatile so a map published
     * by loadPageRects on one thread is seen by the others.
     */
    private volatile TreeMap<Integer,ReadingPosition> pageRects;
	public static PageFragment newInstance(int page) {
		PageFragment myFragment = new PageFragment();
		Bundle args = new Bundle();
		args.putInt("page", page);
		myFragment.setArguments(args);
		return myFragment;
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The argument is zero-based and pageNumber one-based: newInstance(0) shows page 1.
		pageNumber=getArguments().getInt("page")+1;
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fr_page,container,false);
		// The page number as a string tag lets a container find this page's root view.
		rootView.setTag(""+pageNumber);
		return rootView;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // onViewCreated runs before this method, so nightMode and the views are already set here.
        if (nightMode)
            errorView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        pageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The inverse of the image matrix turns view coordinates into bitmap pixels; with
                // the image scaled 2x and not moved, a touch at (200, 300) becomes (100, 150).
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float[] points = new float[]{event.getX(), event.getY()};
                    Matrix invert = new Matrix();
                    ((ImageView) v).getImageMatrix().invert(invert);
                    invert.mapPoints(points);
                    touchX = (int) points[0];
                    touchY = (int) points[1];
                }
                // Returning false leaves the event to TouchImageView, so zoom, long click and
                // double tap still fire.
                return false;
            }
        });
        pageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The point map is loaded on the UI thread if no highlight has loaded it yet.
                if (pageRects == null)
                    loadPageRects(pageNumber);
                callback.onPageLongPress((int) touchX, (int) touchY, pageRects);
                return true;
            }
        });
        pageView.setDoubleTap(new TouchImageView.DoubleTapListener() {
            @Override
            public void onDoubleTap() {
                if (pageRects == null)
                    loadPageRects(pageNumber);
                callback.onPageDoubleTap((int) touchX, (int) touchY, pageRects);
            }
        });
        // With a 1080 px wide screen, pageHeight is (int)(1080 * 1.4732441) = 1591.
        screenWidth = DisplayUtil.getScreenSize(getActivity(),true);
        // height of a page image for the given width
        pageHeight = (int) (screenWidth*1.4732441);
        // A fresh start always loads; a restore reuses the saved bitmaps only up to Android M, the
        // only versions onSaveInstanceState stores them on, and only when both are still usable,
        // otherwise it reloads.
        if (savedInstanceState==null){
            LoadPageTask loadPageTask =new LoadPageTask(getActivity());
            loadPageTask.execute(new Integer[]{pageNumber});
        }else if (Build.VERSION.SDK_INT<= Build.VERSION_CODES.M) {
            imageBitmap = savedInstanceState.getParcelable("ImageBitMap");
            originalBitmap = savedInstanceState.getParcelable("OrginalBitMap");
            if (imageBitmap != null && !imageBitmap.isRecycled() && originalBitmap!=null && !originalBitmap.isRecycled()) {
                showBitmap(imageBitmap, pageView);
                progressBar.setVisibility(View.GONE);
            } else {
                LoadPageTask loadPageTask = new LoadPageTask(getActivity());
                loadPageTask.execute(new Integer[]{pageNumber});
            }
        }else {
            LoadPageTask loadPageTask =new LoadPageTask(getActivity());
            loadPageTask.execute(new Integer[]{pageNumber});
        }
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
        SharedPreferences sharedPreferences=view.getContext().getSharedPreferences("KeepinQuranShared", Context.MODE_PRIVATE);
        nightMode = sharedPreferences.getBoolean("nihgtmode",false);
        errorView=(TextView)view.findViewById(R.id.databasecopeyproblem);
        pageView=(TouchImageView)view.findViewById(R.id.PageView);
        scrollView = (ScrollView)view.findViewById(R.id.scrollView);
    }

    /**
     * Gives the view a fixed, horizontally centred size and records the bitmap as imageBitmap,
     * which drawHighlight, setNightMode and restoreOriginal then work on; it shares the fragment's
     * lock with loadPageRects.
     */
    private synchronized void showBitmap(Bitmap bitmap,ImageView imageView){
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth, pageHeight);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        imageView.setLayoutParams(lp);
        imageView.setImageBitmap(bitmap);
        imageBitmap = bitmap;
    }

	@Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // If the activity does not implement PageActionListener the cast exception is caught and
        // callback stays null.
        if (activity instanceof Activity){
            try {
                this.callback = (PageActionListener) activity;
            } catch (Exception e) {
            }
        }
    }
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		// After this, a LoadPageTask that has not yet read the file returns null, and
		// scheduleHighlight does nothing.
		active=false;
		if (imageBitmap!=null && !imageBitmap.isRecycled()){
           imageBitmap.recycle();
            imageBitmap=null;
        }
        if (originalBitmap!=null && !originalBitmap.isRecycled()){
            originalBitmap.recycle();
            originalBitmap = null;
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Bitmaps go into the state bundle only up to Android M, matching the restore branch in
        // onActivityCreated.
        if (imageBitmap!=null) {
            if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.M) {
                outState.putParcelable("ImageBitMap",imageBitmap);
                outState.putParcelable("OrginalBitMap",originalBitmap);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new orientation gives a new width, so the size is recomputed and the same bitmap
        // laid out again.
        screenWidth = DisplayUtil.getScreenSize(getActivity(), true);
        pageHeight = (int) (screenWidth*1.4732441);
        if(imageBitmap!=null) {
            showBitmap(imageBitmap, pageView);
        }
    }

	public interface PageActionListener {
		public void onPageLongPress(int x,int y,TreeMap<Integer,ReadingPosition> pageRects);
        public void onPageDoubleTap(int x,int y,TreeMap<Integer,ReadingPosition> pageRects);
	}
	
	/**
	 * Background loader run with the page number as its single Integer parameter; the storage root
	 * comes from the "storge_location" preference (default "1") and is fixed when the task is
	 * created.
	 */
	public class LoadPageTask extends DownloadTask {
        private final String storagePath;
		public LoadPageTask(Context context) {
			super("LoadImage");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            storagePath= StorageUtil.getStoragePath(Integer.parseInt(sharedPreferences.getString("storge_location", "1")),context);
        }

		@Override
		protected Object doInBackground(Object[] params) {
			return loadBitmap((Integer[])params);
		}

        @Override
        protected void onPostExecute(Object o) {
            showResult((Bitmap)o);
        }
        /**
         * Runs off the UI thread: page 5 is read from <storage>/KeepingQuran/page/5.png; a file
         * that exists but does not decode is deleted and fetched again. A decoded page is inverted
         * in night mode, and originalBitmap becomes a mutable ARGB_8888 copy of the result.
         */
        protected Bitmap loadBitmap(Integer... parms) {
			Bitmap bitmap;
            // 9 is one below Thread.MAX_PRIORITY (10).
            Thread.currentThread().setPriority(9);
            if (active){
                String filename=storagePath+"/KeepingQuran/page/"+parms[0]+".png";
                pageFile=new File(filename);
                if (pageFile.exists()){
                    bitmap = BitmapFactory.decodeFile(filename);
                    if (bitmap==null){
                        // unreadable file: delete it and download the page again
                        pageFile.delete();
                        bitmap = downloadPage(storagePath, filename, parms[0]);
                    }
                }else {
                    bitmap = downloadPage(storagePath, filename, parms[0]);
                }
            }else {
                bitmap=null;
            }

            if (bitmap!=null){
                if (nightMode){
                    bitmap=invertBitmap(bitmap);
                }
                originalBitmap=bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            return bitmap;
		}

        /**
         * The download target is "-<n>.png" in the page folder, with pageFile also passed to
         * downloadWithRetries; the page is then decoded from the final filename, and decodeFile
         * returns null if nothing readable is there.
         */
        private Bitmap downloadPage(String sdcard, String filename, Integer parm) {
            File outFile = new File(sdcard+"/KeepingQuran/page/");
            outFile.mkdirs();
            outFile = new File(outFile, "-"+parm+".png");
            downloadWithRetries(outFile, "http://quran-pages.example/page/"+parm+".png",pageFile, parm, 0);
            return BitmapFactory.decodeFile(filename);
        }

        /**
         * If the view is gone or the host is finishing, nothing will show the bitmaps, so both are
         * recycled instead.
         */
        protected void showResult(Bitmap result) {
            super.onPostExecute(result);
            if (pageView!=null && !((AppCompatActivity)callback).isFinishing()){
                progressBar.setVisibility(View.GONE);
                if (result!=null){
                    showBitmap(result,pageView);
                }else {
                    errorView.setVisibility(View.VISIBLE);
                }
            }else{
                if (result!=null){
                    result.recycle();
                }
                if (originalBitmap!=null){
                    originalBitmap.recycle();
                }
            }
        }
    }

    /**
     * Recycles the shown bitmap and shows a new copy of originalBitmap, removing any highlight
     * while keeping originalBitmap itself for later highlights.
     */
    public void restoreOriginal(){
        if (originalBitmap!=null) {
            if (imageBitmap != null)
                imageBitmap.recycle();
            showBitmap(originalBitmap.copy(Bitmap.Config.ARGB_8888, true), pageView);
        }
    }

    /**
     * Returns null if the verse id is not on this page. The end point is the verse's own marker
     * moved half a line down, and the start is the previous verse's marker moved half a line up,
     * all in 456x672 reference units.
     */
    public AnchorRect getHighlight(int cursor,int page){
        AnchorRect rect=null;
        if (pageRects ==null)
            loadPageRects(page);
        if (pageRects.containsKey(cursor)) {
            rect=new AnchorRect();
            rect.page= pageRects.get(cursor).page;
            // half a line of the 672 px high reference page
            float halfLineHeight=672.0F/(rect.page >2?17:23)/2.0F;
            rect.surah= pageRects.get(cursor).surah;
            rect.ayah= pageRects.get(cursor).ayah;
            rect.verseId=cursor;
            rect.screenSize=screenWidth;
            rect.endX= pageRects.get(cursor).x;
            rect.endY=(int) (pageRects.get(cursor).y +halfLineHeight);
            if (pageRects.containsKey(cursor-1)){
                rect.startX= pageRects.get(cursor-1).x;
                rect.startY=(int) (pageRects.get(cursor-1).y -halfLineHeight);
                // A previous marker within 70 units of the left edge moves the start to the right
                // edge (456), a quarter line below that marker.
                if (rect.startX<70){
                    rect.startX=456;
                    rect.startY=(int)(pageRects.get(cursor-1).y +halfLineHeight/2.0F);
                }
            }else {
                // With no previous verse on the page, the start is the top right corner (456, 0).
                rect.startX=456;
                rect.startY=0;
            }
        }
        return rect;
    }

    /**
     * The bitmaps are inverted on every call whatever the value passed; the flag governs later
     * loads and the highlight colours.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode=nightMode;
        if (imageBitmap!=null && !imageBitmap.isRecycled()){
            showBitmap(invertBitmap(imageBitmap), pageView);
        }
        if (originalBitmap!=null && !originalBitmap.isRecycled()){
            originalBitmap=invertBitmap(originalBitmap);
        }
    }

    /**
     * Each colour channel c becomes 255 - c and alpha is kept: white becomes black and a grey of
     * 40 becomes 215. Concatenating with the identity matrix leaves the inversion as it is. The
     * source is recycled, so callers must replace their reference to it; null or recycled input
     * returns null.
     */
    private Bitmap invertBitmap(Bitmap src_bmp) {
        Bitmap bmpInverted;
        if (src_bmp!=null && !src_bmp.isRecycled())  {
            bmpInverted = Bitmap.createBitmap(src_bmp.getWidth(), src_bmp.getHeight(), src_bmp.getConfig());
            Canvas canvasInvert = new Canvas(bmpInverted);
            Paint paintInvert = new Paint();
            ColorMatrix matrixInvert = new ColorMatrix();
            ColorMatrix matrixInvert1 = new ColorMatrix(
                    new float[]{
                            -1,0,0,0, 255,
                            0,-1,0,0, 255,
                            0,0,-1,0, 255,
                            0,0,0,1, 0
                    });
            matrixInvert.setConcat(matrixInvert1, matrixInvert);
            paintInvert.setColorFilter(new ColorMatrixColorFilter(matrixInvert));
            canvasInvert.drawBitmap(src_bmp, 0, 0, paintInvert);
            src_bmp.recycle();
        }else {
            bmpInverted=null;
        }
        return bmpInverted;
    }

    /**
     * Waits on a new thread for the page image, then draws the highlight for verse id cursor;
     * lastHighlight selects the black drawable and the other span layout in drawHighlight.
     */
    public void scheduleHighlight(final int cursor,final boolean lastHighlight,final int page){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                if (active && !((AppCompatActivity) callback).isFinishing()){
                    // limit reaches 10 before a tenth sleep, so the wait lasts at most 9 x 300 ms
                    // = 2.7 s.
                    int limit=0;
                    // wait for the page image to be loaded
                    while(imageBitmap==null && isAdded()){
                        if (++limit==10){
                            break;
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (pageRects == null)
                        loadPageRects(page);
                    if (imageBitmap!=null && isAdded()){
                        if (pageRects !=null)
                        if (pageRects.containsKey(cursor))
                            drawHighlight(lastHighlight, cursor);
                    }
                }
            }
        }).start();
    }

    /**
     * Columns are read as 0 surah, 1 ayah, 2 x, 3 y, 4 verse id (the map key) and 5 page. Being
     * synchronized keeps the UI thread and the highlight thread from querying at the same time.
     * The openDatabase call is paired with closeDatabase after the cursor is closed.
     */
    private synchronized void loadPageRects(int page){
        Cursor cursor_document=DatabaseUtils.getPointsByPage(DatabaseManager.getInstance().openDatabase(), page);
        cursor_document.moveToFirst();
        // filled before it is published, so other threads never see a partial map
        TreeMap<Integer,ReadingPosition> rects =new TreeMap<>();
        while (!cursor_document.isAfterLast()) {
            ReadingPosition readingPosition=new ReadingPosition();
            readingPosition.ayah=cursor_document.getInt(1);
            readingPosition.surah=cursor_document.getInt(0);
            readingPosition.x=cursor_document.getInt(2);
            readingPosition.y=cursor_document.getInt(3);
            readingPosition.page=cursor_document.getInt(5);
            rects.put(cursor_document.getInt(4),readingPosition);
            cursor_document.moveToNext();
        }
        cursor_document.close();
        DatabaseManager.getInstance().closeDatabase();
        pageRects =rects;
    }

    // point coordinates are stored for a 456x672 reference page
    private void drawHighlight(boolean lastHighlight,int cursor){
        try {
            // Reference points are scaled to pixels as x * width / 456 - width / 45; at width 912,
            // x = 300 gives 600 - 20 = 580.
            if (originalBitmap!=null) {
                int x = 0;
                float y = 0;
                Bitmap highlightBitmap = lastHighlight?BitmapFactory.decodeResource(getResources(), R.drawable.black):BitmapFactory.decodeResource(getResources(), R.drawable.highlight);
                // The highlight is drawn on a copy so originalBitmap stays clean for the next
                // highlight.
                final Bitmap bmp = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(bmp);
                int width = imageBitmap.getWidth();
                int Hieght = imageBitmap.getHeight();
                int lineHeight;
                int startEdge, endEdge;
                // Pages above 2 use 17 lines between 10% and 90% of the width; pages 1 and 2 use
                // 23 lines between 25% and 75%.
                if (pageNumber > 2) {
                    startEdge=width / 10;
                    endEdge=width * 9 / 10;
                    lineHeight=Hieght/17;
                } else {
                    startEdge=width / 4;
                    endEdge=width * 3 / 4;
                    lineHeight=Hieght/23;
                }
                // The black highlight spans from the page's last verse marker up to this verse,
                // then from the previous verse up to a height of Hieght / 18.
                if (lastHighlight) {
                    x=pageRects.lastEntry().getValue().x*width/456-width/45;
                    y=pageRects.lastEntry().getValue().y*Hieght/672-lineHeight/2;
                    if (pageRects.containsKey(cursor)){
                        drawLines(x, y, pageRects.get(cursor).x* width/456-width/45, (pageRects.get(cursor).y)*Hieght/672-Hieght/30, lineHeight, endEdge, startEdge, highlightBitmap, 0, canvas);
                    }
                }
                if (pageRects.containsKey(cursor)) {
                    if (!lastHighlight) {
                        x=(pageRects.get(cursor).x)*width/456-width/45;
                        y=pageRects.get(cursor).y*Hieght/672-lineHeight/2;
                    }
                    if (pageRects.containsKey(cursor-1)) {
                        if (lastHighlight) {
                            int prevX=(pageRects.get(cursor-1).x) * width / 456 - width / 45;
                            int prevY=pageRects.get(cursor-1).y * Hieght / 672 - lineHeight / 2;
                            drawLines(prevX, prevY, endEdge, Hieght/18, lineHeight, endEdge, startEdge, highlightBitmap,prevY, canvas);
                        } else {
                            int prevX=(pageRects.get(cursor-1).x) * width / 456 - width / 45;
                            int prevY=pageRects.get(cursor - 1).y * Hieght / 672-Hieght/30;
                            drawLines(x, y, prevX, prevY, lineHeight, endEdge, startEdge, highlightBitmap, prevY, canvas);
                        }
                    } else if (!lastHighlight) {
                        int endY=Hieght/(pageNumber>2?18:2);
                        drawLines(x, y, endEdge, endY, lineHeight, endEdge, startEdge, highlightBitmap, endY, canvas);
                    }
                    if (highlightBitmap!=null && !highlightBitmap.isRecycled())
                        highlightBitmap.recycle();
                    if (pageView != null) {
                        // The canvas work runs off the UI thread, so the result is shown through a
                        // post to the view.
                        pageView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!((AppCompatActivity)callback).isFinishing())
                                    showBitmap(bmp, pageView);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Any drawing failure is reported as a "PageError" object saved later rather than
            // thrown into the highlight thread.
            ErrorReporter.addErrorDetails(e, "PageFragment.drawHighlight", new ParseObject("PageError")).saveEventually();
        }
    }

    /**
     * Converts a reference y to view pixels by screenWidth / 456 and scrolls only if the line is
     * more than a fifth of pageHeight below the current scroll or less than 20 px below it. With
     * width 912 and lineY 300, y = 600, and from scroll 0 (600 > 1343 / 5) it scrolls to 450.
     */
    private void scrollToLine(final int lineY){
        final int y= (int) ((lineY)*(screenWidth/ 456.0F));
        if(y-scrollView.getScrollY()> pageHeight/5 || y-scrollView.getScrollY()<20) {
            scrollView.post(new Runnable() {
                public void run() {
                    if (!((AppCompatActivity)callback).isFinishing())
                        scrollView.scrollTo(0, y-150);
                }
            });
        }
    }

    // draws the highlight line by line, going up from the start point to the end point
    private void drawLines(int startX, float startY, int endX, int endY, int lineHeight, int endEdge, int startEdge, Bitmap highlight, int scrollTo, Canvas canvas) {
        // The night matrix runs first, then matrix1 adds 255 to blue: on a day page black text
        // (0,0,0) becomes blue (0,0,255) while white stays white. In night mode the inverted page
        // is inverted back first, so the highlighted area shows in day colours.
        Paint paint = new Paint();
        ColorMatrix matrix=nightMatrix();
        ColorMatrix matrix1 = new ColorMatrix(
                new float[]{
                        1, 0, 0, 0, 0,
                        0, 1, 0, 0, 0,
                        0, 0, 1, 0, 255,
                        0, 0, 0, 1, 0
                });
        matrix.setConcat(matrix1, matrix);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        // scrollTo of 0 means no scroll.
        if (scrollTo!=0)
            scrollToLine(scrollTo);
        int index = 0;
        // Draws one row per line while at least lineHeight - 15 remains above: with lineHeight 80
        // from y 500 to 300, rows are drawn at 500 and 420 and the final segment at 340. The first
        // row runs from startX to endEdge and later rows span the full width.
        for (; startY - endY >= lineHeight - 15; startY -= lineHeight) {
            if (index == 0)
                drawSegment(endEdge - startX, lineHeight, startX, startY, highlight, paint, canvas);
            else
                drawSegment(endEdge - startEdge, lineHeight, startEdge, startY, highlight, paint, canvas);
            index++;
        }
        // If no full row was drawn, the final segment starts at startX instead of the left edge.
        if (index <= 0)
            startEdge = startX;
        drawSegment(endX - startEdge, lineHeight, startEdge, startY, highlight, paint, canvas);
    }

    /**
     * Inversion in night mode, identity otherwise.
     */
    private ColorMatrix nightMatrix() {
        return nightMode
                ? new ColorMatrix(new float[]{
                        -1, 0, 0, 0, 255,
                        0, -1, 0, 0, 255,
                        0, 0, -1, 0, 255,
                        0, 0, 0, 1, 0
                })
                : new ColorMatrix(new float[]{
                        1, 0, 0, 0, 0,
                        0, 1, 0, 0, 0,
                        0, 0, 1, 0, 0,
                        0, 0, 0, 1, 0
                });
    }

    private void drawSegment(int segmentWidth, int segmentHeight, int left, float top, Bitmap highlight, Paint paint, Canvas canvas) {
        // Widths of 20 px or less, including negative ones, draw nothing.
        if (segmentWidth > 20) {
            try {
                int topInt = (int) top;
                Rect rect = new Rect(left, topInt, left + segmentWidth, topInt + segmentHeight);
                if (!originalBitmap.isRecycled()) {
                    // Repaints this rectangle of originalBitmap through the tinting paint, then
                    // lays the highlight drawable stretched to the same rectangle over it.
                    canvas.drawBitmap(originalBitmap, rect, rect, paint);
                    canvas.drawBitmap(Bitmap.createScaledBitmap(highlight, segmentWidth, segmentHeight, true), left, top, null);
                }
            } catch (Exception e) {
                ErrorReporter.addErrorDetails(e, "MySurfaceView.Drow", new ParseObject("PageError")).saveEventually();
            }
        }
    }
}
