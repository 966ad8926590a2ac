/*
 * Fixed single-selection list of decimal places 0 to 6 plus "inf". The current value marks one
 * choice as selected and the default value marks one as the default, with index 2 used for
 * whichever of them is null.
 */
package beldetia.marvin.plugin.gui;

public class PrecisionItem extends SingleSelectionItem {
    /**
     * This is an instance field, so each PrecisionItem owns its own Choice objects and setting
     * flags on them does not affect other items.
     */
    Choice[] CHOICES = new Choice[]{
       new Choice("0","0",null,false,false),
       new Choice("1","1",null,false,false),
       new Choice("2","2",null,false,false),
       new Choice("3","3",null,false,false),
       new Choice("4","4",null,false,false),
       new Choice("5","5",null,false,false),
       new Choice("6","6",null,false,false),
       new Choice("inf","inf",null,false,false)
    };
    public PrecisionItem(String key, String txt, String toolTip, String value, String defValue) {
        super(key, txt, toolTip);

        //If the value is missing then it is set to 2
        CHOICES[getIndex(value,2)].setSelected(true);
        CHOICES[getIndex(defValue,2)].setDefval(true);

        setChoices(CHOICES);
    }

    /**
     * A numeric string maps to that same index, for example "3" to 3. Any non-numeric string maps
     * to the last entry, so "inf" gives index 7.
     */
    private int getIndex(String value, int defValue){
        int index;
        if( value != null) {
            try {
                index = Integer.parseInt(value);
            }
            catch (final NumberFormatException e) {
                /* In case of "inf", which should be the last*/
                index = CHOICES.length-1;
            }
        }
        else { index = defValue; }
        return index;
    }
}
