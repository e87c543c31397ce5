package com.zalbetia.almanac.model;

import java.util.List;

/**
 * Holds one day of the month view: day number, month and weekday, with that day's event cards.
 */
public class VerticalModel {
    private String Dd, Mm, Wn;
    private List<HorizontalModel> ModelList;

    public String getDd() {
        return Dd;
    }

    public void setDd(String dd) {
        Dd = dd;
    }

    public String getMm() {
        return Mm;
    }

    public void setMm(String mm) {
        Mm = mm;
    }

    public String getWn() {
        return Wn;
    }

    public void setWn(String wn) {
        Wn = wn;
    }

    public List<HorizontalModel> getModelList() {
        return ModelList;
    }

    public void setModelList(List<HorizontalModel> modelList) {
        ModelList = modelList;
    }
}
