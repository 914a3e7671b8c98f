/*
 * Keeps filled polygons on a Google map in step with a list of geo areas. setGeoAreas compares the
 * new list with the areas already drawn by geo area id, draws polygons for new areas and removes
 * those of drawn areas missing from the new list. A matched area keeps its existing polygon as it
 * is. Areas whose fill colour is the string "null" are never drawn or recorded, so each call
 * treats them as new.
 */
package dorlaren.mobile.tds.map.google.layers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dorlaren.mobile.tds.backend.shared.MapDisplayGeoArea;
import dorlaren.mobile.tds.map.GeoAreaLayer;
import dorlaren.mobile.tds.map.google.GoogleMapDisplayGeoArea;

public class GeoAreaPolygons implements GeoAreaLayer {

    private GoogleMap gMap;
    private List<MapDisplayGeoArea> geoAreas = new ArrayList<MapDisplayGeoArea>();

    protected final Context myContext;

    public GeoAreaPolygons(GoogleMap gMap, Context myContext) {
        this.myContext = myContext;
        this.gMap = gMap;
    }

    //works out which geo areas to add and which to remove, matching them by geo area id.
    private AddedAndRemovedGeoAreas getAddsAndDeletesWithUpdate(List<MapDisplayGeoArea> newItems) {
        AddedAndRemovedGeoAreas addedAndRemoved;
        boolean changed = false;

        // Same comparison as the vehicle layer; either list being null or empty falls to the
        // branches below.
        if (newItems != null && newItems.size() > 0 && geoAreas != null && geoAreas.size() != 0) {
            //build a list of booleans.  This represents the geo areas in the local
            // geo area list and whether or not they match a new geo area from the new item list
            List<Boolean> isExisting = new ArrayList<Boolean>(geoAreas.size());
            for (int i = 0; i < geoAreas.size(); i++) {
                isExisting.add(false);
            }

            addedAndRemoved = new AddedAndRemovedGeoAreas(null, null);
            //for each new geo area...
            for (GoogleMapDisplayGeoArea newGeoArea : (List<GoogleMapDisplayGeoArea>) (List) newItems) {
                changed = false;
                //check to see if it exists in the existing geo area list.
                Iterator<MapDisplayGeoArea> existingList = geoAreas.iterator();
                int counter = 0;
                // Stops at the first drawn area with the same id; a match leaves that area and its
                // polygon unchanged.
                while (existingList.hasNext() && !changed) {
                    GoogleMapDisplayGeoArea existingGeoArea = (GoogleMapDisplayGeoArea)existingList.next();
                    //if it does exist...
                    if (existingGeoArea.getGeoAreaId() == newGeoArea.getGeoAreaId()) {
                        isExisting.set(counter, true);
                        changed = true;
                    }

                    counter++;
                }

                if (!changed) {
                    addedAndRemoved.addGeoArea(newGeoArea);
                }
            }

            // Drawn areas no new area matched are queued for removal; for drawn ids [5, 6] and new
            // ids [6, 7], 7 is added and 5 removed.
            for (int i = 0; i < isExisting.size(); i++) {
                if (!isExisting.get(i)) {
                    addedAndRemoved.removeGeoArea(geoAreas.get(i));
                }
            }
        } else if (newItems == null || newItems.size() == 0) {
            // A copy, because setGeoAreas removes each of these from geoAreas while iterating this
            // list.
            addedAndRemoved = new AddedAndRemovedGeoAreas(null, new ArrayList<MapDisplayGeoArea>(geoAreas));
        } else {
            // Nothing is drawn yet, so the whole new list is added as the same list object.
            addedAndRemoved = new AddedAndRemovedGeoAreas(newItems, null);
        }

        return addedAndRemoved;
    }

    @Override
    public synchronized void setGeoAreas(List<MapDisplayGeoArea> newAreas) {
        AddedAndRemovedGeoAreas aargas = getAddsAndDeletesWithUpdate(newAreas);

        //delete items to be removed
        Iterator<MapDisplayGeoArea> removedGeoAreaIterator = aargas.getGeoAreasToBeRemoved().iterator();
        while(removedGeoAreaIterator.hasNext()) {
            GoogleMapDisplayGeoArea removedArea = (GoogleMapDisplayGeoArea)removedGeoAreaIterator.next();
            geoAreas.remove(removedArea);
            removedArea.getPolygon().remove();
        }

        //add geo areas to be added.
        Iterator<MapDisplayGeoArea> addedGeoAreaIterator = aargas.getGeoAreasToBeAdded().iterator();
        while(addedGeoAreaIterator.hasNext()) {
            GoogleMapDisplayGeoArea addedArea = (GoogleMapDisplayGeoArea)addedGeoAreaIterator.next();

            //skip areas without a fill color.
            if (!addedArea.getFillColor().equals("null"))  {
                PolygonOptions polyOptions = new PolygonOptions();
                polyOptions.add(addedArea.getLatLngs());

                // Drops the first character, so "#1E67BD" becomes "1E67BD".
                String colorCode = addedArea.getFillColor().substring(1);//e.g. - 1E67BD
                // Prefixing "7f" gives the ARGB value 0x7F1E67BD, alpha 127 (about half
                // see-through); with alpha 0x7F the value stays below 0x80000000 and fits the int
                // that parseInt returns, and the stroke below uses the same colour.
                polyOptions.fillColor(Integer.parseInt("7f" + colorCode, 16));
                polyOptions.strokeColor(Integer.parseInt("7f" + colorCode, 16));
                addedArea.setPolygon(gMap.addPolygon(polyOptions));
                geoAreas.add(addedArea);
            }
        }
    }

    /**
     * Plan for setGeoAreas; null lists become empty lists, while non-null lists are kept as the
     * same objects.
     */
    private class AddedAndRemovedGeoAreas {
        private List<MapDisplayGeoArea> geoAreasToBeAdded;
        private List<MapDisplayGeoArea> geoAreasToBeRemoved;

        private AddedAndRemovedGeoAreas(List<MapDisplayGeoArea> geoAreasToBeAdded,
                                        List<MapDisplayGeoArea> geoAreasToBeRemoved) {
            if (geoAreasToBeAdded == null) {
                this.geoAreasToBeAdded = new ArrayList<MapDisplayGeoArea>();
            } else {
                this.geoAreasToBeAdded = geoAreasToBeAdded;
            }

            if (geoAreasToBeRemoved == null) {
                this.geoAreasToBeRemoved = new ArrayList<MapDisplayGeoArea>();
            } else {
                this.geoAreasToBeRemoved = geoAreasToBeRemoved;
            }
        }

        public void addGeoArea(MapDisplayGeoArea newGeoArea) {
            geoAreasToBeAdded.add(newGeoArea);
        }

        public void removeGeoArea(MapDisplayGeoArea oldGeoArea) {
            geoAreasToBeRemoved.add(oldGeoArea);
        }

        public boolean hasGeoAreasToBeAdded() {
            return geoAreasToBeAdded.size() > 0;
        }

        public List<MapDisplayGeoArea> getGeoAreasToBeAdded() {
            return geoAreasToBeAdded;
        }

        public List<MapDisplayGeoArea> getGeoAreasToBeRemoved() {
            return geoAreasToBeRemoved;
        }
    }
}
