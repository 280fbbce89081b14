/*
 * Describes one promotion entry from the stored ads JSON as five strings: desc, icon, img, title
 * and url. AdsPreference.getPromotion returns a list of these taken from the release section.
 */
package mobi.renrodor.advertise.common.ads;

public class Promotion {
    private String desc;
    private String icon;
    private String img;
    private String title;
    private String url;

    /**
     * Leaves all five fields null until the setters assign them.
     */
    public Promotion() {
    }

    /**
     * Takes its arguments in field order: desc, icon, img, title, url.
     */
    public Promotion(String desc, String icon, String img, String title, String url) {
        this.desc = desc;
        this.icon = icon;
        this.img = img;
        this.title = title;
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public String getIcon() {
        return icon;
    }

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "Promotion{" +
                "desc='" + desc + '\'' +
                ", icon='" + icon + '\'' +
                ", img='" + img + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
