package com.normezo.health.realtimechart;

public final class Styleable {
    /**
     * Attributes that can be used with a EcgChart.
     * <p>Includes the following attributes:</p>
     * <table>
     * <caption>Attributes</caption>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td>{@code EcgChart_drawPointColor}</td><td></td></tr>
     * <tr><td>{@code EcgChart_drawPointRadius}</td><td></td></tr>
     * <tr><td>{@code EcgChart_drawType}</td><td></td></tr>
     * <tr><td>{@code EcgChart_gridColor}</td><td></td></tr>
     * <tr><td>{@code EcgChart_gridHeight}</td><td></td></tr>
     * <tr><td>{@code EcgChart_gridLineWidth}</td><td></td></tr>
     * <tr><td>{@code EcgChart_gridWideLineWidth}</td><td></td></tr>
     * <tr><td>{@code EcgChart_gridWideLingColor}</td><td></td></tr>
     * <tr><td>{@code EcgChart_gridWidth}</td><td></td></tr>
     * <tr><td>{@code EcgChart_lineColor}</td><td></td></tr>
     * <tr><td>{@code EcgChart_showDrawPoint}</td><td></td></tr>
     * <tr><td>{@code EcgChart_showGrid}</td><td></td></tr>
     * <tr><td>{@code EcgChart_showLabel}</td><td></td></tr>
     * </table>
     *
     * @see #EcgChart_drawPointColor
     * @see #EcgChart_drawPointRadius
     * @see #EcgChart_drawType
     * @see #EcgChart_gridColor
     * @see #EcgChart_gridHeight
     * @see #EcgChart_gridLineWidth
     * @see #EcgChart_gridWideLineWidth
     * @see #EcgChart_gridWideLingColor
     * @see #EcgChart_gridWidth
     * @see #EcgChart_lineColor
     * @see #EcgChart_showDrawPoint
     * @see #EcgChart_showGrid
     * @see #EcgChart_showLabel
     */
    public static final class EcgChartStyleable {
        /**
         * Indices run from 0 to 12 with no gaps, one per attribute in the EcgChart array, thirteen
         * in all. Adding an attribute means a new array entry and a new index.
         */
        public static final int EcgChart_drawPointColor = 0;
        public static final int EcgChart_drawPointRadius = 1;
        public static final int EcgChart_drawType = 2;
        public static final int EcgChart_gridColor = 3;
        public static final int EcgChart_gridHeight = 4;
        public static final int EcgChart_gridLineWidth = 5;
        public static final int EcgChart_gridWideLineWidth = 6;
        /**
         * The constant name follows the attribute name R.attr.gridWideLingColor as spelled.
         */
        public static final int EcgChart_gridWideLingColor = 7;
        public static final int EcgChart_gridWidth = 8;
        public static final int EcgChart_lineColor = 9;
        public static final int EcgChart_showDrawPoint = 10;
        public static final int EcgChart_showGrid = 11;
        public static final int EcgChart_showLabel = 12;
        /**
         * Order must match the index constants above: each EcgChart_* value is a position in this
         * array, so inserting or reordering entries shifts every index. For example,
         * EcgChart_gridHeight = 4 selects R.attr.gridHeight, the fifth entry.
         */
        public static final int[] EcgChart = new int[]{
                R.attr.drawPointColor, R.attr.drawPointRadius,
                R.attr.drawType, R.attr.gridColor,
                R.attr.gridHeight, R.attr.gridLineWidth,
                R.attr.gridWideLineWidth, R.attr.gridWideLingColor,
                R.attr.gridWidth, R.attr.lineColor,
                R.attr.showDrawPoint, R.attr.showGrid,
                R.attr.showLabel,
        };
    }
}
