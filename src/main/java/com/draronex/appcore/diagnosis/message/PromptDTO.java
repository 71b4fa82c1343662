package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.List;

/**
 * A topology diagram (or one of its forks): named lines of nodes.
 */
public class PromptDTO implements Serializable {
    private String name;
    private List<LinesDTO> lines;
    private List<PromptDTO> forks;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<LinesDTO> getLines() {
        return lines;
    }

    public void setLines(List<LinesDTO> lines) {
        this.lines = lines;
    }

    public List<PromptDTO> getForks() {
        return forks;
    }

    public void setForks(List<PromptDTO> forks) {
        this.forks = forks;
    }
}
