package com.valrera.android.russiablock.bean;

/**
 * 广告请求信息: 页面传来的 ad_id, ad_type, ad_source
 */
public class AdData {
    private String id;
    private String type;
    private String source;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
