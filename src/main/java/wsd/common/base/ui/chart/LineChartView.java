package wsd.common.base.ui.chart;

/**
 * Holds the line chart's callback types.
 */
public class LineChartView {

	/**
	 * Turns axis values into label text and picks the labels drawn highlighted.
	 */
	public interface ReadableCoorGenerator {
		String getReadableAxisLabelString(double value);

		boolean shouldHighLight(int index);
	}
}
