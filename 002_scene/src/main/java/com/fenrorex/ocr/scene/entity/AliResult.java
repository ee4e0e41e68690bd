/*
 * A plain bean of two properties, errno and tags, named as in the reply; tags stays null when the
 * reply carries none.
 */
package com.fenrorex.ocr.scene.entity;

import java.util.List;

/**
 * Filled by fastjson from the Ali reply; errno 0 means success.
 */
public class AliResult {
    private int errno;
    private List<AliTag> tags;

    public int getErrno() {
        return errno;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public List<AliTag> getTags() {
        return tags;
    }

    public void setTags(List<AliTag> tags) {
        this.tags = tags;
    }
}
