/*
 * Draws an asset's name as a rounded, bordered label bitmap for map markers, reusing one shared
 * bitmap. adjustLengthIfRequired must run over the vehicles first: it measures each name, stores
 * its text bounds and grows the bitmap when needed, saving a copy of its blank pixels in buffer.
 * textAsBitmap then restores those blank pixels and draws into the same bitmap, so each bitmap it
 * returns is overwritten by the next call. resetLengths and onDestroy recycle the bitmap.
 */
package dorlaren.mobile.tds.map.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

import dorlaren.mobile.tds.backend.shared.MapDisplayVehicle;

public class BitmapCachingFactory {
    private Paint mPaint;
    private Context ctx;
    private int xOffset=10;
    private int yOffset=10;
    private int baseMarkerWidth=0;
    private int baseMarkerHeight=0;
    private Bitmap currentBitmap;
    private ByteBuffer buffer;
    private int borderWidth;
    private int roundingRadius;

    public BitmapCachingFactory(Context context){
        ctx=context;
        mPaint=new Paint();
        mPaint.setAntiAlias(true);
        float density = ctx.getResources().getDisplayMetrics().density;
        mPaint.setTextSize(14*density);
        mPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        borderWidth=(int)(3*density);
        roundingRadius=(int)(2*density);
        // Int compound assignment truncates, e.g. density 2.625 gives 10*2.625 = 26.25, stored as
        // 26.
        this.xOffset *= density;
        this.yOffset *= density;
    }

    public void adjustLengthIfRequired(List<MapDisplayVehicle> vehicles){
        // Starts from the current size, so the marker only grows while the loop runs.
        int needHeight=baseMarkerHeight,needWidth=baseMarkerWidth;
        for (MapDisplayVehicle vehicle:vehicles){
            GoogleMapDisplayAsset asset=(GoogleMapDisplayAsset)vehicle;
            Rect bounds=new Rect();
            mPaint.getTextBounds(asset.getDisplayableAsset().getName(),0,asset.getDisplayableAsset().getName().length(),bounds);
            asset.setTextBounds(bounds);
            // Width needs the text width plus three border widths plus xOffset, e.g. text 80,
            // border 6 and offset 20 at density 2 give 80+18+20 = 118.
            if (asset.getTextBounds().width()+(borderWidth*3)+xOffset>needWidth){
                needWidth=asset.getTextBounds().width()+(borderWidth*3)+xOffset;
            }
            if (asset.getTextBounds().height()+(borderWidth*2)+yOffset>needHeight){
                needHeight=asset.getTextBounds().height()+(borderWidth*2)+yOffset;
            }
        }

        // Reallocates only when the label must grow; a smaller set of names keeps the larger
        // bitmap until resetLengths sets the size back to zero.
        if (needWidth>baseMarkerWidth || needHeight>baseMarkerHeight) {
            baseMarkerWidth=needWidth;
            baseMarkerHeight=needHeight;

            recycleImages();
            currentBitmap=Bitmap.createBitmap(baseMarkerWidth, baseMarkerHeight, Bitmap.Config.ARGB_8888);
            // Snapshots the new bitmap's blank pixels so each textAsBitmap call can erase the
            // previous label; rewind leaves the buffer ready to be read from its start.
            buffer=ByteBuffer.allocate(currentBitmap.getByteCount());
            currentBitmap.copyPixelsToBuffer(buffer);
            ((Buffer) buffer).rewind();
        }
    }

    private void recycleImages(){
        if (currentBitmap!=null) {
            currentBitmap.recycle();
            currentBitmap=null;
        }
    }

    public void resetLengths(){
        recycleImages();
        baseMarkerWidth=0;baseMarkerHeight=0;
    }

    public void onDestroy(){
        recycleImages();
    }

    public Bitmap textAsBitmap(MapDisplayVehicle vehicle,Rect bounds) {
        // Restores the blank snapshot over the last label drawn, then rewinds the buffer for the
        // next call.
        currentBitmap.copyPixelsFromBuffer(buffer);
        ((Buffer) buffer).rewind();

        Canvas canvas=new Canvas(currentBitmap);

        // Aligns the box to the bottom of the bitmap, leaving yOffset of space below it and any
        // extra height above.
        int top=baseMarkerHeight-(yOffset+bounds.height()+borderWidth);
        int left=xOffset+borderWidth;
        RectF rect=new RectF(left,top ,left+bounds.width()+borderWidth,top+bounds.height()+borderWidth );

        // Opaque black box with yellow text.
        int colour=Color.BLACK;
        int textColour=Color.YELLOW;
        // Assets with status "No Comm" get a gray box with pink text instead of black and yellow.
        if (vehicle.getDisplayableAsset().getCurrentStatus().equals("No Comm")){
            colour=Color.GRAY;
            textColour=Color.parseColor("#FFC0CB");
        }

        int borderColor= Color.BLUE;
        // Any open daily-summary alerts turn the border red.
        if (vehicle.getAsset().getDailySummaryOpenAlerts()>0){
            borderColor=Color.RED;
        }

        // The stroke is drawn first and the fill over the same rectangle, so the fill covers the
        // inner half of the stroke and only its outer half shows as the border.
        mPaint.setColor(borderColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(borderWidth);
        canvas.drawRoundRect(rect, roundingRadius,roundingRadius, mPaint);

        mPaint.setColor(colour);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, roundingRadius, roundingRadius, mPaint);

        mPaint.setColor(textColour);
        // The y value is a text baseline: top plus bounds height minus bounds.bottom keeps the
        // descent inside the box.
        canvas.drawText(vehicle.getAsset().getAssetName(), left+bounds.left+(borderWidth/2), top+bounds.height()-(bounds.bottom)+(borderWidth/2), mPaint);
        // Returns the shared bitmap, so the caller must use it before the next call redraws it.
        return currentBitmap;
    }
}
