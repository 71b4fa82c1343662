package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.List;

/**
 * UI code 37: the vehicle topology page; promptDTO is the diagram the package sends as JSON.
 */
public class TopologicalDiagramBean implements Serializable {
    public String title;
    public PromptDTO promptDTO;
    public int winLeftIndex;
    public int winRightIndex;
    public List<ACTMessage.ACTItem> items;
    public List<DTCMessage.ButtonItem> buttons;
    public boolean showMode;
    public int isNew;
    public int status;
    public int dtcCount;
    public SpecMessage.DtcItem[] dtcItems;
    public int isUpdate;
    public int updateIndex;
}
