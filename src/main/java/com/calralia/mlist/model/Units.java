package com.calralia.mlist.model;

import java.util.ArrayList;

/**
 * Constants used to track the measuring units of products.
 */
public class Units {

  // The names of the units of measure.
  public static final String[] unitNames
      = new String[]{"un.", "L", "ml", "fl oz", "kg", "g", "lb", "oz"};

  // The conversion factors to mililitre and to grams.
  public static final double[] unitFactors = new double[]{1, 1000, 1, 29.5735296, 1000, 1, 453.59237, 28.349523125};
  public static final int[] unitGroups = new int[]{0, 0, 1, 2, 0, 1, 2, 3};

  /**
   * Fills the specified {@link ArrayList} with the measuring units available for the given value.
   * @param choices to hold the measuring unit names
   * @param unit the unit index whose kind (count, volume or mass) selects the choices
   */
  public static void fillChoices(ArrayList<String> choices, int unit) {
    choices.clear();
    String lastUnit;
    if (unit == 0)
      lastUnit = unitNames[0];
    else if (unit < 4) {
      // Volumes.
      choices.add(unitNames[1]);
      choices.add(unitNames[2]);
      lastUnit = unitNames[3];
    } else {
      // Metric mass.
      choices.add(unitNames[4]);
      choices.add(unitNames[5]);
      // Imperial masses.
      choices.add(unitNames[6]);
      lastUnit = unitNames[7];
    }
    // Each branch leaves its last unit here, so every path adds at least one choice.
    choices.add(lastUnit);
  }

}
