/*
 * Plain holder for one event's scholar name, section, school name, description and local-language
 * text, filled from a query row and read by eventAdapter when a card is bound. No field has a
 * default, so each getter returns null until its setter runs.
 */
package com.zalbetia.almanac.model;

public class HorizontalModel {
    private String EventDesc, EventLocalLang;
    private String ScholarName, Section, SchoolName;

    //Scholar
    public String getScholarName() {
        return ScholarName;
    }

    public void setScholarName(String scholarName) {
        ScholarName = scholarName;
    }

    public String getSection() {
        return Section;
    }

    public void setSection(String section) {
        Section = section;
    }

    public String getSchoolName() {
        return SchoolName;
    }

    public void setSchoolName(String schoolName) {
        SchoolName = schoolName;
    }

    public String getEventDesc() {
        return EventDesc;
    }

    public void setEventDesc(String eventDesc) {
        EventDesc = eventDesc;
    }

    public String getEventLocalLang() {
        return EventLocalLang;
    }

    public void setEventLocalLang(String eventLocalLang) {
        EventLocalLang = eventLocalLang;
    }


}
