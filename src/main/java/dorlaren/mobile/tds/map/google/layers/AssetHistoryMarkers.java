/*
 * Plays back an asset's history on a Google Map as a trail of at most HISTORY_TAIL markers ending
 * at currentOffset. setHistory supplies the points. setCurrentOffset or incrementCurrentOffset
 * moves the position and posts a redraw to the main thread, which reuses existing markers, adds
 * missing ones and removes surplus ones. The offset counts how many points have been shown, so the
 * newest shown point is at index currentOffset-1.
 */
package dorlaren.mobile.tds.map.google.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.shared.AssetHistory;
import dorlaren.mobile.tds.map.AssetHistoryLayer;
import dorlaren.mobile.tds.map.google.BitmapCachingFactory;

public class AssetHistoryMarkers implements AssetHistoryLayer {

    private List<AssetHistory> history;
    private List<Marker> historyMarkers=new ArrayList<Marker>();
    private GoogleMap gMap;
    private Marker currentHistoryLabel;
    /**
     * Length of the visible trail; older points drop off as the offset advances.
     */
    private static int HISTORY_TAIL=10;
    private int currentOffset=0;
    protected final Context myContext;
    private Bitmap DIRECTION_ARROW;
    private float DIRECTION_ARROW_ANCHOR_U;
    private float DIRECTION_ARROW_ANCHOR_V;

    private Bitmap STOPPED_ICON;
    private float STOPPED_ICON_ANCHOR_U;
    private float STOPPED_ICON_ANCHOR_V;

    /**
     * Static, so every instance shares it and each constructor decodes it again.
     */
    private static Bitmap ALERT_ICON;
    private float ALERT_ICON_ANCHOR_U;
    private float ALERT_ICON_ANCHOR_V;

    private BitmapCachingFactory bitmapCachingFactory;
    private Handler mainHandler;
    public AssetHistoryMarkers(GoogleMap gMap,Context context) {
        this.myContext = context;

        DIRECTION_ARROW = BitmapFactory.decodeResource(context.getResources(), R.drawable.historypoint);
        // Anchor is the centre of the middle pixel as a fraction, with integer halving, e.g. width
        // 32 gives 15.5/32 ≈ 0.484 and width 33 gives 15.5/33 ≈ 0.470.
        DIRECTION_ARROW_ANCHOR_U = ( (float) (DIRECTION_ARROW.getWidth() / 2 ) - 0.5f)
                / (float) (DIRECTION_ARROW.getWidth());
        DIRECTION_ARROW_ANCHOR_V = ((float) (DIRECTION_ARROW.getHeight() / 2 ) - 0.5f)
                / (float) (DIRECTION_ARROW.getHeight());

        STOPPED_ICON = BitmapFactory.decodeResource(context.getResources(), R.drawable.historystopped);
        STOPPED_ICON_ANCHOR_U = ( (float) (STOPPED_ICON.getWidth() / 2 ) - 0.5f)
                / (float) (STOPPED_ICON.getWidth());
        STOPPED_ICON_ANCHOR_V = ((float) (STOPPED_ICON.getHeight() / 2 ) - 0.5f)
                / (float) (STOPPED_ICON.getHeight());

        ALERT_ICON = BitmapFactory.decodeResource(context.getResources(), R.drawable.alertmarker);
        ALERT_ICON_ANCHOR_U = ( (float) (ALERT_ICON.getWidth() / 2 ) - 0.5f)
                / (float) (ALERT_ICON.getWidth());
        ALERT_ICON_ANCHOR_V = ((float) (ALERT_ICON.getHeight() / 2 ) - 0.5f)
                / (float) (ALERT_ICON.getHeight());

        this.gMap = gMap;
        bitmapCachingFactory =new BitmapCachingFactory(context);
        // Marker updates are posted here because GoogleMap objects must be changed on the main
        // thread.
        mainHandler =new Handler(myContext.getMainLooper());
    }

    @Override
    public int getCurrentOffset() {
        return currentOffset;
    }

    @Override
    public void setCurrentOffset(final int currentOffset) {
        // The field changes at once, but the markers change later; the Runnable reads the final
        // parameter, so each post draws the offset it was given.
        this.currentOffset = currentOffset;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Show at most HISTORY_TAIL points ending at the offset, reusing existing markers
                int startIndex=0;
                // E.g. offset 25 shows indices 15..24 (ten points), and offset 7 shows 0..6.
                if (currentOffset>HISTORY_TAIL){
                    startIndex=currentOffset-HISTORY_TAIL;
                }
                int count=0;
                if (history!=null) {
                    // The offset is exclusive, so it must not exceed history.size() or history.get
                    // throws.
                    for (int i=startIndex;i<currentOffset;i++) {
                        final AssetHistory h=history.get(i);
                        // count is the marker slot; a new marker is added only when the list has
                        // no marker at this slot yet.
                        if (count>=historyMarkers.size()) {
                            MarkerOptions markerOptions=new MarkerOptions();
                            // The image name picks the icon; only the direction arrow is rotated
                            // by the course.
                            if (h.getImgName().equals("images/historypoint.png")) {
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(DIRECTION_ARROW));
                                markerOptions.anchor(DIRECTION_ARROW_ANCHOR_U, DIRECTION_ARROW_ANCHOR_V);
                                markerOptions.rotation((float)h.getCourse());
                            }
                            else if (h.getImgName().equals("images/alertmarker.png")) {
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ALERT_ICON));
                                markerOptions.anchor(ALERT_ICON_ANCHOR_U, ALERT_ICON_ANCHOR_V);
                            }
                            else {
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(STOPPED_ICON));
                                markerOptions.anchor(STOPPED_ICON_ANCHOR_U, STOPPED_ICON_ANCHOR_V);
                            }
                            markerOptions.position(new LatLng(h.getLat(), h.getLon()));
                            // Flat markers stay on the map plane, so the arrow's rotation follows
                            // the map bearing.
                            markerOptions.flat(true);
                            markerOptions.title(h.getPopupMessage());
                            Marker m=gMap.addMarker(markerOptions);
                            historyMarkers.add(m);
                        }
                        else {
                            // A reused marker may have shown an arrow, so non-arrow icons reset
                            // rotation to 0.
                            Marker m=historyMarkers.get(count);
                            if (h.getImgName().equals("images/historypoint.png")) {
                                m.setIcon(BitmapDescriptorFactory.fromBitmap(DIRECTION_ARROW));
                                m.setAnchor(DIRECTION_ARROW_ANCHOR_U, DIRECTION_ARROW_ANCHOR_V);
                                m.setRotation((float)h.getCourse());
                            }
                            else if (h.getImgName().equals("images/alertmarker.png")) {
                                m.setIcon(BitmapDescriptorFactory.fromBitmap(ALERT_ICON));
                                m.setAnchor(ALERT_ICON_ANCHOR_U, ALERT_ICON_ANCHOR_V);
                                m.setRotation(0);
                            }
                            else{
                                m.setIcon(BitmapDescriptorFactory.fromBitmap(STOPPED_ICON));
                                m.setAnchor(STOPPED_ICON_ANCHOR_U, STOPPED_ICON_ANCHOR_V);
                                m.setRotation(0);
                            }
                            m.setPosition(new LatLng(h.getLat(), h.getLon()));
                            m.setTitle(h.getPopupMessage());
                        }
                        count=count+1;
                    }
                }
                // Only the newest point shows its info window; the second newest held it on the
                // previous step, so it is hidden.
                if (count>0){
                    if (count>1){
                        historyMarkers.get(count-2).hideInfoWindow();
                    }
                    historyMarkers.get(count -1).showInfoWindow();
                }
                // Removes markers past count from both the map and the list, e.g. moving back from
                // offset 10 to 3 removes slots 3..9.
                if (count<historyMarkers.size()){
                	int markerIndex = 0;
                    Iterator<Marker> itl = historyMarkers.iterator();
                    while (itl.hasNext()){
                        Marker m=itl.next();
                        if (markerIndex>=count){
                            m.remove();
                            itl.remove();
                        }
                        markerIndex++;
                    }
                }
            }
        });
    }

    @Override
    public void incrementCurrentOffset() {
        // Stops at history.size(); setHistory must have run first.
        if (currentOffset<history.size()){
            setCurrentOffset(currentOffset+1);
        }
    }

    @Override
    public boolean atEndOfHistory() {
        // True once every point has been shown.
        return currentOffset==history.size();
    }

    @Override
    public AssetHistory getCurrentAssetHistory() {
        // The newest shown point; at offset 0 the index is -1 and get throws.
        return history.get(currentOffset - 1);
    }

    @Override
    public List<AssetHistory> getHistory() {
        return history;
    }

    @Override
    public void setHistory(List<AssetHistory> history) {
        // Does not redraw; markers change on the next setCurrentOffset.
        this.history = history;
    }
}
