package app.drawing;

import com.sylelor.sketchbox.sketch.R;

import java.util.ArrayList;

public abstract class PaperTypes {

    /**
     * Built once when the class loads. Later calls to createPaperTypes return separate lists and
     * do not affect this one.
     */
    private static ArrayList paperTypes = createPaperTypes();

    /**
     * Returns the resource of the paper whose getId equals paperId. It returns 0 when no paper
     * matches. If two papers share an id, the last one in the list wins.
     */
    public static int getPaperResource(int paperId) {
        int result = 0;
        for(Paper p: (ArrayList<Paper>) paperTypes) {
            if(p.getId() == paperId)
                result = p.getResourceId();
        }
        return result;
    }

    public static ArrayList createPaperTypes() {
        ArrayList<Paper> result = new ArrayList<>();
        result.add(new Paper("None", 0, 0, false));
        result.add(new Paper("Plain", R.drawable.back_paper_plain, 1, false));
        result.add(new Paper("Canvas", R.drawable.back_paper_canvas, 2, false));
        result.add(new Paper("Raw", R.drawable.back_paper_raw, 3, false));
        result.add(new Paper("Aqua", R.drawable.back_paper_aqua, 4, false));
        result.add(new Paper("Jeans", R.drawable.back_paper_jeans, 5, false));

        return result;
    }
}
