package unnamed;

import com.mivorio.dev711371.app906305.R;

/**
 * The attribute sets of the app's custom views, in the index order the views read them.
 */
public final class AttributeIds {
    private AttributeIds() {
    }

    public static final class Styleable {
        /** 0: duration. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** 0: base, 1: heightRatio, 2: parentId, 3: widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
