/*
 * Describes one analysis request. It carries the session number echoed back in onError, and the
 * image path that OCRUtil.isOnlinePic sorts into an online URL or a local file. It also holds the
 * language that the Microsoft scene requires and puts into its query. The scene classes shown here
 * never read configs.
 */
package com.fenrorex.ocr.scene.entity;

import com.fenrorex.ocr.scene.config.LanguageState;
import com.fenrorex.universal.entity.scene.SceneConfig;

import java.util.List;

public class OCRBody {
    private int session;
    private String path;
    private LanguageState languageState;
    private List<SceneConfig> configs;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public LanguageState getLanguageState() {
        return languageState;
    }

    public void setLanguageState(LanguageState languageState) {
        this.languageState = languageState;
    }

    public List<SceneConfig> getConfigs() {
        return configs;
    }

    public void setConfigs(List<SceneConfig> configs) {
        this.configs = configs;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }
}
