/*
 * Holds one piece of a print job, whose content is text for type 1 or a Base64 script for type 5;
 * PrintSender.jobData turns it into a text or image record and skips any other type.
 */
package cn.quavero.gtx;

/**
 * One element of a print job: type 1 a line of text, type 5 an image script (GTX.doImgScrip).
 */
public class GTXScripElement {
    int type;
    String content;
    boolean bold;
    boolean underline;

    /**
     * Bold and underline start false and must be set before the job is encoded.
     */
    public GTXScripElement(int type, String content) {
        this.type = type;
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }
}
