/*
 * Mutable bean whose fields are reached only through getter and setter pairs. duration is kept as
 * a String rather than a number, and select starts false as an unset boolean field.
 */
package com.galvania.tecordtotext.bean;

public class VideoBean {
    private String name;
    private String path;
    private String duration;
    private boolean select;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
