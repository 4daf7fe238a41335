package com.bravano.vvportal.viewer.course.variables;

import java.io.Serializable;

public class ViewerCourseState implements Serializable {
    // the lessons this user may open, 1..validLessonNo
    public int validLessonNo;
    // trial mode
    public boolean shidu;
    public boolean isOffLineRead;
    public String serialNo;
}
