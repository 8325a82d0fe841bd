package com.welrovik.ultrapop.model;

/**
 * Pairs a display name and a selected flag with a CropMode. CropMode's toString returns a ratio
 * label such as "16:9" instead of the constant name.
 */
public class CropModeModel {
    private boolean isSelected;
    private String name;
    private CropMode cropMode;

    public CropModeModel(boolean isSelected, String name, CropMode cropMode) {
        this.isSelected = isSelected;
        this.name = name;
        this.cropMode = cropMode;
    }

    public CropMode getCropMode() {
        return cropMode;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setCropMode(CropMode cropMode) {
        this.cropMode = cropMode;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // cropMode prints through CropMode.toString, so a 16:9 mode appears as cropMode=16:9.
        return "CropModeModel{" +
                "isSelected=" + isSelected +
                ", name='" + name + '\'' +
                ", cropMode=" + cropMode +
                '}';
    }

    /**
     * ORIGINAL and 1:1 come first, then the wider ratios, then their taller inverses in the same
     * order. Anything that relies on ordinal() depends on this order.
     */
    public enum CropMode {
        ORIGINAL("Original"),
        RATIO_1_1("1:1"),
        RATIO_10_8("10:8"),
        RATIO_4_3("4:3"),
        RATIO_7_5("7:5"),
        RATIO_6_4("6:4"),
        RATIO_16_9("16:9"),
        RATIO_8_10("8:10"),
        RATIO_3_4("3:4"),
        RATIO_5_7("5:7"),
        RATIO_4_6("4:6"),
        RATIO_9_16("9:16");

        private String text;

        CropMode(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
