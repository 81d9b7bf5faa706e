/*
 * Builds and searches lists of BrushSettings pencils. createPencils configures a graded series
 * that shares one color and varies only in variant label and density. It gives each pencil a
 * random UUID pencil id and a set id read from the list's size at that moment. findById and maxId
 * work on any such raw list by set id, while indexOfName searches this instance's own pencils list
 * by pencil id. Gson writes the pencils field under "pencils". getPencils and setPencils pass that
 * list by reference, so a caller and the instance share one list.
 */
package app.drawing;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Holds a list of BrushSettings pencils, plus static helpers that build and search such lists.
 * The lists are raw ArrayLists, so element types are checked only when a loop casts to
 * BrushSettings.
 */
public class PencilSet {

    // Builds the 9H..9B pencils; only 7H, 3H, HB, 3B and 7B end up in the returned list.
    public static ArrayList createPencils(int color) {
        // The list is raw, so the return type carries no element type, and readers such as
        // findById cast the elements back to BrushSettings as they loop.
        ArrayList pencilList = new ArrayList();
        // Every block calls the same constructor argument, "pencil". The blocks differ only in
        // variable, variant label and density.
        BrushSettings pencil9H = new BrushSettings("pencil");
        // The set id is the list size at this moment, not a running counter. Nothing has been
        // added yet, so 9H gets 0, and 8H and 7H also get 0.
        pencil9H.setPencilSetId(pencilList.size());
        // A fresh random UUID string is made for each pencil, so two calls to createPencils never
        // produce the same pencil ids. indexOfName matches on this value.
        pencil9H.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil9H.setVariant("9H");
        // Apart from density, every block sets the same values from here down to the shape. A
        // change to any shared value must be repeated in all twenty blocks.
        pencil9H.setPatternSize(130);
        pencil9H.setColor(color);
        // Density starts at 50 for 9H and rises by 25 per block, reaching 525 for 9B. For example,
        // 7H is the third block, so it gets 50 + 2 × 25 = 100.
        pencil9H.setDensity(50);
        pencil9H.setPatternBaseSize(2);
        pencil9H.setRotatePattern(true);
        pencil9H.setPressureToOpacity(1);
        pencil9H.setInterval(100);
        pencil9H.setUseLoad(false);
        pencil9H.setLoadDescSpeed(21);
        pencil9H.setLoadLength(100);
        pencil9H.setJitter(0);
        pencil9H.setCropPattern(false);
        pencil9H.setPatternSoft(4);
        pencil9H.setPatternShape("round");

        BrushSettings pencil8H = new BrushSettings("pencil");
        pencil8H.setPencilSetId(pencilList.size());
        pencil8H.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil8H.setVariant("8H");
        pencil8H.setPatternSize(130);
        pencil8H.setColor(color);
        pencil8H.setDensity(75);
        pencil8H.setPatternBaseSize(2);
        pencil8H.setRotatePattern(true);
        pencil8H.setPressureToOpacity(1);
        pencil8H.setInterval(100);
        pencil8H.setUseLoad(false);
        pencil8H.setLoadDescSpeed(21);
        pencil8H.setLoadLength(100);
        pencil8H.setJitter(0);
        pencil8H.setCropPattern(false);
        pencil8H.setPatternSoft(4);
        pencil8H.setPatternShape("round");


        BrushSettings pencil7H = new BrushSettings("pencil");
        pencil7H.setPencilSetId(pencilList.size());
        pencil7H.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil7H.setVariant("7H");
        pencil7H.setPatternSize(130);
        pencil7H.setColor(color);
        // 100 is the lowest density among the five pencils that are returned.
        pencil7H.setDensity(100);
        pencil7H.setPatternBaseSize(2);
        pencil7H.setRotatePattern(true);
        pencil7H.setPressureToOpacity(1);
        pencil7H.setInterval(100);
        pencil7H.setUseLoad(false);
        pencil7H.setLoadDescSpeed(21);
        pencil7H.setLoadLength(100);
        pencil7H.setJitter(0);
        pencil7H.setCropPattern(false);
        pencil7H.setPatternSoft(4);
        pencil7H.setPatternShape("round");
        // After this add the size is 1. 7H keeps set id 0 at index 0, and 6H through 3H all read
        // set id 1.
        pencilList.add(pencil7H);

        BrushSettings pencil6H = new BrushSettings("pencil");
        // This reads 1, because 7H was just added.
        pencil6H.setPencilSetId(pencilList.size());
        pencil6H.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil6H.setVariant("6H");
        pencil6H.setPatternSize(130);
        pencil6H.setColor(color);
        pencil6H.setDensity(125);
        pencil6H.setPatternBaseSize(2);
        pencil6H.setRotatePattern(true);
        pencil6H.setPressureToOpacity(1);
        pencil6H.setInterval(100);
        pencil6H.setUseLoad(false);
        pencil6H.setLoadDescSpeed(21);
        pencil6H.setLoadLength(100);
        pencil6H.setJitter(0);
        pencil6H.setCropPattern(false);
        pencil6H.setPatternSoft(4);
        pencil6H.setPatternShape("round");

        BrushSettings pencil5H = new BrushSettings("pencil");
        pencil5H.setPencilSetId(pencilList.size());
        pencil5H.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil5H.setVariant("5H");
        pencil5H.setPatternSize(130);
        pencil5H.setColor(color);
        pencil5H.setDensity(150);
        pencil5H.setPatternBaseSize(2);
        pencil5H.setRotatePattern(true);
        pencil5H.setPressureToOpacity(1);
        pencil5H.setInterval(100);
        pencil5H.setUseLoad(false);
        pencil5H.setLoadDescSpeed(21);
        pencil5H.setLoadLength(100);
        pencil5H.setJitter(0);
        pencil5H.setCropPattern(false);
        pencil5H.setPatternSoft(4);
        pencil5H.setPatternShape("round");

        BrushSettings pencil4H = new BrushSettings("pencil");
        pencil4H.setPencilSetId(pencilList.size());
        pencil4H.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil4H.setVariant("4H");
        pencil4H.setPatternSize(130);
        pencil4H.setColor(color);
        pencil4H.setDensity(175);
        pencil4H.setPatternBaseSize(2);
        pencil4H.setRotatePattern(true);
        pencil4H.setPressureToOpacity(1);
        pencil4H.setInterval(100);
        pencil4H.setUseLoad(false);
        pencil4H.setLoadDescSpeed(21);
        pencil4H.setLoadLength(100);
        pencil4H.setJitter(0);
        pencil4H.setCropPattern(false);
        pencil4H.setPatternSoft(4);
        pencil4H.setPatternShape("round");

        BrushSettings pencil3H = new BrushSettings("pencil");
        pencil3H.setPencilSetId(pencilList.size());
        pencil3H.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil3H.setVariant("3H");
        pencil3H.setPatternSize(130);
        pencil3H.setColor(color);
        pencil3H.setDensity(200);
        pencil3H.setPatternBaseSize(2);
        pencil3H.setRotatePattern(true);
        pencil3H.setPressureToOpacity(1);
        pencil3H.setInterval(100);
        pencil3H.setUseLoad(false);
        pencil3H.setLoadDescSpeed(21);
        pencil3H.setLoadLength(100);
        pencil3H.setJitter(0);
        pencil3H.setCropPattern(false);
        pencil3H.setPatternSoft(4);
        pencil3H.setPatternShape("round");
        // 3H, density 200, joins at index 1 with set id 1, and the size becomes 2.
        pencilList.add(pencil3H);

        BrushSettings pencil2H = new BrushSettings("pencil");
        // 2H, H, F and HB all read 2 here.
        pencil2H.setPencilSetId(pencilList.size());
        pencil2H.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil2H.setVariant("2H");
        pencil2H.setPatternSize(130);
        pencil2H.setColor(color);
        pencil2H.setDensity(225);
        pencil2H.setPatternBaseSize(2);
        pencil2H.setRotatePattern(true);
        pencil2H.setPressureToOpacity(1);
        pencil2H.setInterval(100);
        pencil2H.setUseLoad(false);
        pencil2H.setLoadDescSpeed(21);
        pencil2H.setLoadLength(100);
        pencil2H.setJitter(0);
        pencil2H.setCropPattern(false);
        pencil2H.setPatternSoft(4);
        pencil2H.setPatternShape("round");

        BrushSettings pencilH = new BrushSettings("pencil");
        pencilH.setPencilSetId(pencilList.size());
        pencilH.setPencilId(String.valueOf(UUID.randomUUID()));
        pencilH.setVariant("H");
        pencilH.setPatternSize(130);
        pencilH.setColor(color);
        pencilH.setDensity(250);
        pencilH.setPatternBaseSize(2);
        pencilH.setRotatePattern(true);
        pencilH.setPressureToOpacity(1);
        pencilH.setInterval(100);
        pencilH.setUseLoad(false);
        pencilH.setLoadDescSpeed(21);
        pencilH.setLoadLength(100);
        pencilH.setJitter(0);
        pencilH.setCropPattern(false);
        pencilH.setPatternSoft(4);
        pencilH.setPatternShape("round");

        BrushSettings pencilF = new BrushSettings("pencil");
        pencilF.setPencilSetId(pencilList.size());
        pencilF.setPencilId(String.valueOf(UUID.randomUUID()));
        pencilF.setVariant("F");
        pencilF.setPatternSize(130);
        pencilF.setColor(color);
        pencilF.setDensity(275);
        pencilF.setPatternBaseSize(2);
        pencilF.setRotatePattern(true);
        pencilF.setPressureToOpacity(1);
        pencilF.setInterval(100);
        pencilF.setUseLoad(false);
        pencilF.setLoadDescSpeed(21);
        pencilF.setLoadLength(100);
        pencilF.setJitter(0);
        pencilF.setCropPattern(false);
        pencilF.setPatternSoft(4);
        pencilF.setPatternShape("round");

        BrushSettings pencilHB = new BrushSettings("pencil");
        pencilHB.setPencilSetId(pencilList.size());
        pencilHB.setPencilId(String.valueOf(UUID.randomUUID()));
        pencilHB.setVariant("HB");
        pencilHB.setPatternSize(130);
        pencilHB.setColor(color);
        pencilHB.setDensity(300);
        pencilHB.setPatternBaseSize(2);
        pencilHB.setRotatePattern(true);
        pencilHB.setPressureToOpacity(1);
        pencilHB.setInterval(100);
        pencilHB.setUseLoad(false);
        pencilHB.setLoadDescSpeed(21);
        pencilHB.setLoadLength(100);
        pencilHB.setJitter(0);
        pencilHB.setCropPattern(false);
        pencilHB.setPatternSoft(4);
        pencilHB.setPatternShape("round");
        // HB, density 300, joins at index 2 with set id 2, and the size becomes 3.
        pencilList.add(pencilHB);

        BrushSettings pencilB = new BrushSettings("pencil");
        // B, 2B and 3B read 3.
        pencilB.setPencilSetId(pencilList.size());
        pencilB.setPencilId(String.valueOf(UUID.randomUUID()));
        pencilB.setVariant("B");
        pencilB.setPatternSize(130);
        pencilB.setColor(color);
        pencilB.setDensity(325);
        pencilB.setPatternBaseSize(2);
        pencilB.setRotatePattern(true);
        pencilB.setPressureToOpacity(1);
        pencilB.setInterval(100);
        pencilB.setUseLoad(false);
        pencilB.setLoadDescSpeed(21);
        pencilB.setLoadLength(100);
        pencilB.setJitter(0);
        pencilB.setCropPattern(false);
        pencilB.setPatternSoft(4);
        pencilB.setPatternShape("round");

        BrushSettings pencil2B = new BrushSettings("pencil");
        pencil2B.setPencilSetId(pencilList.size());
        pencil2B.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil2B.setVariant("2B");
        pencil2B.setPatternSize(130);
        pencil2B.setColor(color);
        pencil2B.setDensity(350);
        pencil2B.setPatternBaseSize(2);
        pencil2B.setRotatePattern(true);
        pencil2B.setPressureToOpacity(1);
        pencil2B.setInterval(100);
        pencil2B.setUseLoad(false);
        pencil2B.setLoadDescSpeed(21);
        pencil2B.setLoadLength(100);
        pencil2B.setJitter(0);
        pencil2B.setCropPattern(false);
        pencil2B.setPatternSoft(4);
        pencil2B.setPatternShape("round");

        BrushSettings pencil3B = new BrushSettings("pencil");
        pencil3B.setPencilSetId(pencilList.size());
        pencil3B.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil3B.setVariant("3B");
        pencil3B.setPatternSize(130);
        pencil3B.setColor(color);
        pencil3B.setDensity(375);
        pencil3B.setPatternBaseSize(2);
        pencil3B.setRotatePattern(true);
        pencil3B.setPressureToOpacity(1);
        pencil3B.setInterval(100);
        pencil3B.setUseLoad(false);
        pencil3B.setLoadDescSpeed(21);
        pencil3B.setLoadLength(100);
        pencil3B.setJitter(0);
        pencil3B.setCropPattern(false);
        pencil3B.setPatternSoft(4);
        pencil3B.setPatternShape("round");
        // 3B, density 375, joins at index 3 with set id 3.
        pencilList.add(pencil3B);

        BrushSettings pencil4B = new BrushSettings("pencil");
        // 4B through 7B read 4.
        pencil4B.setPencilSetId(pencilList.size());
        pencil4B.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil4B.setVariant("4B");
        pencil4B.setPatternSize(130);
        pencil4B.setColor(color);
        pencil4B.setDensity(400);
        pencil4B.setPatternBaseSize(2);
        pencil4B.setRotatePattern(true);
        pencil4B.setPressureToOpacity(1);
        pencil4B.setInterval(100);
        pencil4B.setUseLoad(false);
        pencil4B.setLoadDescSpeed(21);
        pencil4B.setLoadLength(100);
        pencil4B.setJitter(0);
        pencil4B.setCropPattern(false);
        pencil4B.setPatternSoft(4);
        pencil4B.setPatternShape("round");

        BrushSettings pencil5B = new BrushSettings("pencil");
        pencil5B.setPencilSetId(pencilList.size());
        pencil5B.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil5B.setVariant("5B");
        pencil5B.setPatternSize(130);
        pencil5B.setColor(color);
        pencil5B.setDensity(425);
        pencil5B.setPatternBaseSize(2);
        pencil5B.setRotatePattern(true);
        pencil5B.setPressureToOpacity(1);
        pencil5B.setInterval(100);
        pencil5B.setUseLoad(false);
        pencil5B.setLoadDescSpeed(21);
        pencil5B.setLoadLength(100);
        pencil5B.setJitter(0);
        pencil5B.setCropPattern(false);
        pencil5B.setPatternSoft(4);
        pencil5B.setPatternShape("round");

        BrushSettings pencil6B = new BrushSettings("pencil");
        pencil6B.setPencilSetId(pencilList.size());
        pencil6B.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil6B.setVariant("6B");
        pencil6B.setPatternSize(130);
        pencil6B.setColor(color);
        pencil6B.setDensity(450);
        pencil6B.setPatternBaseSize(2);
        pencil6B.setRotatePattern(true);
        pencil6B.setPressureToOpacity(1);
        pencil6B.setInterval(100);
        pencil6B.setUseLoad(false);
        pencil6B.setLoadDescSpeed(21);
        pencil6B.setLoadLength(100);
        pencil6B.setJitter(0);
        pencil6B.setCropPattern(false);
        pencil6B.setPatternSoft(4);
        pencil6B.setPatternShape("round");

        BrushSettings pencil7B = new BrushSettings("pencil");
        pencil7B.setPencilSetId(pencilList.size());
        pencil7B.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil7B.setVariant("7B");
        pencil7B.setPatternSize(130);
        pencil7B.setColor(color);
        pencil7B.setDensity(475);
        pencil7B.setPatternBaseSize(2);
        pencil7B.setRotatePattern(true);
        pencil7B.setPressureToOpacity(1);
        pencil7B.setInterval(100);
        pencil7B.setUseLoad(false);
        pencil7B.setLoadDescSpeed(21);
        pencil7B.setLoadLength(100);
        pencil7B.setJitter(0);
        pencil7B.setCropPattern(false);
        pencil7B.setPatternSoft(4);
        pencil7B.setPatternShape("round");
        // 7B, density 475, joins at index 4 with set id 4. This is the last add, so the list now
        // holds five pencils.
        pencilList.add(pencil7B);

        BrushSettings pencil8B = new BrushSettings("pencil");
        // 8B and 9B read 5, one past the last index, because no add follows them.
        pencil8B.setPencilSetId(pencilList.size());
        pencil8B.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil8B.setVariant("8B");
        pencil8B.setPatternSize(130);
        pencil8B.setColor(color);
        pencil8B.setDensity(500);
        pencil8B.setPatternBaseSize(2);
        pencil8B.setRotatePattern(true);
        pencil8B.setPressureToOpacity(1);
        pencil8B.setInterval(100);
        pencil8B.setUseLoad(false);
        pencil8B.setLoadDescSpeed(21);
        pencil8B.setLoadLength(100);
        pencil8B.setJitter(0);
        pencil8B.setCropPattern(false);
        pencil8B.setPatternSoft(4);
        pencil8B.setPatternShape("round");

        BrushSettings pencil9B = new BrushSettings("pencil");
        pencil9B.setPencilSetId(pencilList.size());
        pencil9B.setPencilId(String.valueOf(UUID.randomUUID()));
        pencil9B.setVariant("9B");
        pencil9B.setPatternSize(130);
        pencil9B.setColor(color);
        pencil9B.setDensity(525);
        pencil9B.setPatternBaseSize(2);
        pencil9B.setRotatePattern(true);
        pencil9B.setPressureToOpacity(1);
        pencil9B.setInterval(100);
        pencil9B.setUseLoad(false);
        pencil9B.setLoadDescSpeed(21);
        pencil9B.setLoadLength(100);
        pencil9B.setJitter(0);
        pencil9B.setCropPattern(false);
        pencil9B.setPatternSoft(4);
        pencil9B.setPatternShape("round");


        // The order is 7H, 3H, HB, 3B, 7B with set ids 0 to 4. Each set id therefore equals its
        // index, and maxId on this list returns 4.
        return pencilList;
    }

    /**
     * Returns the first pencil whose set id equals id, or null when none does, including for an
     * empty list. Every element must be a BrushSettings, or the loop throws ClassCastException.
     */
    public static BrushSettings findById(ArrayList arrayList, int id) {
        // This is an unchecked view of the same list, not a copy.
        ArrayList<BrushSettings> pencilList = arrayList;
        for (BrushSettings brushSettings : pencilList) {
            // Set ids are compared with ==, so when several pencils share an id the earliest one
            // in the list is returned.
            if (brushSettings.getPencilSetId() == id) {
                return brushSettings;
            }
        }
        return null;
    }

    /**
     * Returns the largest set id in the list, or -1 for an empty list. With the list from
     * createPencils it returns 4, so 5 is larger than every id present.
     */
    public static int maxId(ArrayList arrayList) {
        ArrayList<BrushSettings> pencils = arrayList;
        // -1 is below every set id createPencils assigns, so an empty list returns it unchanged.
        // Ids below -1 never raise it.
        int max = -1;
        for (BrushSettings brushSettings : pencils) {
            if (max < brushSettings.getPencilSetId()) {
                max = brushSettings.getPencilSetId();
            }
        }
        return max;
    }


    /**
     * Searches this instance's pencils field rather than a passed list, comparing pencil id
     * strings with equals. Returns -1 when nothing matches, including for an empty list.
     */
    public int indexOfName(String name) {
        // getPencilId() is the receiver of equals, so an element whose pencil id is null makes the
        // loop throw NullPointerException instead of skipping it.
        for (BrushSettings brushSettings : pencils) {
            if (brushSettings.getPencilId().equals(name)) {
                // indexOf scans the list again from the start to turn the match into a position.
                return pencils.indexOf(brushSettings);
            }
        }
        return -1;
    }


    /**
     * Gson reads and writes this list under the key "pencils". It starts empty, so indexOfName on
     * a new PencilSet returns -1.
     */
    @SerializedName("pencils")
    private ArrayList<BrushSettings> pencils =  new ArrayList<>();

    /**
     * Returns the field itself, so changes the caller makes to the list show up in this set.
     */
    public ArrayList getPencils() {
        return pencils;
    }

    /**
     * Stores the given list by reference with no type check. Elements that are not BrushSettings
     * fail only later, when indexOfName casts them. A null list makes indexOfName throw
     * NullPointerException.
     */
    public void setPencils(ArrayList pencils) {
        this.pencils = pencils;
    }



}
