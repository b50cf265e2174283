package com.normezo.mdmedical;

/**
 * Resource ids that the views and screens read through fixed names: the help page's groups and
 * the attribute sets of the custom views, whose index positions the views read.
 */
public final class AppResources {

    private AppResources() {
    }

    /** The nine expandable groups of activity_help. */
    public static final class ViewIds {
        public static final int group1 = R.id.group1;
        public static final int group2 = R.id.group2;
        public static final int group3 = R.id.group3;
        public static final int group4 = R.id.group4;
        public static final int group5 = R.id.group5;
        public static final int group6 = R.id.group6;
        public static final int group7 = R.id.group7;
        public static final int group8 = R.id.group8;
        public static final int group9 = R.id.group9;
    }

    /** Attribute sets in the index order the views read them (res/values/attrs.xml). */
    public static final class ItemViewStyleable {
        /** [0] off drawable, [1] on drawable, [2] thumb drawable. */
        public static final int[] slideSwitch = R.styleable.SlideSwitch;
        /** [0] centre alpha, [1] edge alpha, [2] initial radius, [3] outline alpha, [4] colour, [5] duration, [6] count. */
        public static final int[] RipperView = R.styleable.RipperView;
        /** [0] left text, [1] left text colour, [2] right text, [3] right text colour, [4] style ("dark"). */
        public static final int[] DimPanelFragmentBottomBar = R.styleable.DimPanelBottomBar;
        /** [0] grid colour, [1] grid line width, [2] grid size, [3] line colour. */
        public static final int[] EcgGridView = R.styleable.ECGAnimLineView;
        /** [0] icon, [1] arrow visible, [2] title, [3] subtitle. */
        public static final int[] ItemView = R.styleable.ItemView;
    }
}
