/*
 * Mutable holder for a share link's url and title, reachable both as public fields and through
 * accessors.
 */
package app.data;

public class ShareInfo {
    public String url;
    public String title;

    public String getUrl() {
        return this.url;
    }

    public String getTitle() {
        return this.title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
