/*
 * Holds a loaded ad's type, icon URL, title, body and call-to-action. The fields are
 * package-private, so same-package subclasses read them directly; only title, body and
 * call-to-action have getters.
 */
package mobi.renrodor.advertise.common.data;

public class AdData{
    String type="";
    String iconForAdUrl=null;
    String adTitle = "";
    String adBody = "";
    String adCallToAction = null;
    public AdData(String type, String iconForAdUrl, String adTitle, String adBody, String adCallToAction) {
        this.type = type;
        this.iconForAdUrl = iconForAdUrl;
        this.adTitle = adTitle;
        this.adBody = adBody;
        this.adCallToAction = adCallToAction;
    }


    public String getAdBody() {
        return this.adBody;
    }

    public String getAdCallToAction() {
        return this.adCallToAction;
    }

    public String getAdTitle() {
        return this.adTitle;
    }

}
