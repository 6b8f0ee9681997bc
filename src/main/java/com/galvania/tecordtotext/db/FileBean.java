package com.galvania.tecordtotext.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class FileBean {
    @Id(autoincrement = true)
    private Long file_id;//文件id
    private String file_name;//文件名
    private String file_path;//文件路径
    private long file_size;//文件大小
    private long lately;//文件最近时间
    private int duration;//时长
    private String data_text;//录音识别文本数据

    private String data_text_translation;//录音翻译文本数据
    private int translation_state=0;//翻译状态

    private long save_time;//文件保存时间
    private boolean is_folder;//是否文件夹

    private long folder_id=0;//父id，默认为0

    private int state=0;//文件状态
    private int state2=0;//文件识别状态

    private int origin;
    private String task_id;// 录音识别任务id
    private String url;// 录音链接
    private String videoPath; //视频路径
    private boolean select=false;//文件是否选中
    private int type;//转写类型

    @Generated(hash = 1275412710)
    public FileBean(Long file_id, String file_name, String file_path,
            long file_size, long lately, int duration, String data_text,
            String data_text_translation, int translation_state, long save_time,
            boolean is_folder, long folder_id, String task_id, String url,
            String videoPath, int origin, int state, int state2, boolean select) {
        this.file_id = file_id;
        this.file_name = file_name;
        this.file_path = file_path;
        this.file_size = file_size;
        this.lately = lately;
        this.duration = duration;
        this.data_text = data_text;
        this.data_text_translation = data_text_translation;
        this.translation_state = translation_state;
        this.save_time = save_time;
        this.is_folder = is_folder;
        this.folder_id = folder_id;
        this.task_id = task_id;
        this.url = url;
        this.videoPath = videoPath;
        this.origin = origin;
        this.state = state;
        this.state2 = state2;
        this.select = select;
    }

    @Generated(hash = 1631845484)
    public FileBean() {
    }


    public Long getFile_id() {
        return this.file_id;
    }

    public void setFile_id(Long file_id) {
        this.file_id = file_id;
    }

    public String getFile_name() {
        return this.file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getFile_path() {
        return this.file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public long getFile_size() {
        return this.file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public long getLately() {
        return this.lately;
    }

    public void setLately(long lately) {
        this.lately = lately;
    }

    public String getData_text() {
        return this.data_text;
    }

    public void setData_text(String data_text) {
        this.data_text = data_text;
    }

    public long getSave_time() {
        return this.save_time;
    }

    public void setSave_time(long save_time) {
        this.save_time = save_time;
    }

    public boolean getIs_folder() {
        return this.is_folder;
    }

    public void setIs_folder(boolean is_folder) {
        this.is_folder = is_folder;
    }

    public long getFolder_id() {
        return this.folder_id;
    }

    public void setFolder_id(long folder_id) {
        this.folder_id = folder_id;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }


    public boolean getSelect() {
        return this.select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getTask_id() {
        return this.task_id;
    }

    public void setTask_id(String task_id) {
        this.task_id = task_id;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVideoPath() {
        return this.videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public int getState2() {
        return this.state2;
    }

    public void setState2(int state2) {
        this.state2 = state2;
    }

    public int getOrigin() {
        return this.origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getData_text_translation() {
        return this.data_text_translation;
    }

    public void setData_text_translation(String data_text_translation) {
        this.data_text_translation = data_text_translation;
    }

    public int getTranslation_state() {
        return this.translation_state;
    }

    public void setTranslation_state(int translation_state) {
        this.translation_state = translation_state;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSelect() {
        return this.select;
    }

    public long getFile_time() {
        return this.save_time;
    }

    public long getUpdate_time() {
        return this.save_time;
    }

    public int getDuration_second() {
        return this.duration;
    }

}
