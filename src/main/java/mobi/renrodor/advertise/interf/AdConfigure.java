/*
 * Holds an AdMob app id and a default ad JSON string, both set by the constructor and read through
 * getters.
 */
package mobi.renrodor.advertise.interf;

public class AdConfigure {
    String admobAppId;
    String defaultAdJsonString;

   public AdConfigure(String admobAppId,String defaultAdJsonString){
        this.admobAppId=admobAppId;
       this.defaultAdJsonString=defaultAdJsonString;
    }

   public String getAdmobAppId() {
        return admobAppId;
    }

   public String getDefaultAdJsonString() {
        return defaultAdJsonString;
    }

}
