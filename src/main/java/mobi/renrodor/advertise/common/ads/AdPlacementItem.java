/*
 * Describes one ad placement parsed from the stored ads JSON: two placement keys, an order string
 * and four per-network id strings. AdsPreference.getPlacementItem looks items up by placement_new.
 * Instances are Serializable and compare by value over all seven fields.
 */
package mobi.renrodor.advertise.common.ads;

import java.io.Serializable;

public class AdPlacementItem implements Serializable{
    private String placement;
    /**
     * Lookup key for AdsPreference.getPlacementItem, which matches it ignoring case.
     */
    private String placement_new;
  /**
   * Kept as a plain string; this class neither parses it nor sorts by it.
   */
  private String order;
    private String fb_id;
    private String mv_id;
    private String du_id;
    private String am_id;

    /**
     * Leaves every field null until the setters fill them.
     */
    public AdPlacementItem() {
    }

    public AdPlacementItem(String placement,String placement_new, String order, String fb_id, String mv_id, String du_id, String am_id) {
        this.placement = placement;
        this.placement_new = placement_new;
        this.order = order;
        this.fb_id = fb_id;
        this.mv_id = mv_id;
        this.du_id = du_id;
        this.am_id = am_id;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getPlacement_new() {
        return placement_new;
    }

    public void setPlacement_new(String placement_new) {
        this.placement_new = placement_new;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getFb_id() {
        return fb_id;
    }

    public void setFb_id(String fb_id) {
        this.fb_id = fb_id;
    }

    public String getMv_id() {
        return mv_id;
    }

    public void setMv_id(String mv_id) {
        this.mv_id = mv_id;
    }

    public String getDu_id() {
        return du_id;
    }

    public void setDu_id(String du_id) {
        this.du_id = du_id;
    }

    public String getAm_id() {
        return am_id;
    }

    public void setAm_id(String am_id) {
        this.am_id = am_id;
    }

    @Override
    public String toString() {
        return "AdPlacementItem{" +
                "placement='" + placement + '\'' +
                ", placement_new='" + placement_new + '\'' +
                ", order='" + order + '\'' +
                ", fb_id='" + fb_id + '\'' +
                ", mv_id='" + mv_id + '\'' +
                ", du_id='" + du_id + '\'' +
                ", am_id='" + am_id + '\'' +
                '}';
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes are compared exactly, so a subclass instance never equals an AdPlacementItem,
        // even with identical fields.
        if (o == null || AdPlacementItem.class != o.getClass()) return false;

        AdPlacementItem that = (AdPlacementItem) o;

        // A field counts as equal when both sides are null or both hold equal strings. The first
        // mismatch returns false, and later fields are not checked.
        if (placement != null ? !placement.equals(that.placement) : that.placement != null) return false;
        if (placement_new != null ? !placement_new.equals(that.placement_new) : that.placement_new != null)
            return false;
        if (order != null ? !order.equals(that.order) : that.order != null) return false;
        if (fb_id != null ? !fb_id.equals(that.fb_id) : that.fb_id != null) return false;
        if (mv_id != null ? !mv_id.equals(that.mv_id) : that.mv_id != null) return false;
        if (du_id != null ? !du_id.equals(that.du_id) : that.du_id != null) return false;
        return am_id != null ? am_id.equals(that.am_id) : that.am_id == null;

    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, in the same order, so equal items hash alike. A
        // null field contributes 0, so an item whose fields are all null hashes to 0 (31*0+0 at
        // every step).
        int result = placement != null ? placement.hashCode() : 0;
        result = 31 * result + (placement_new != null ? placement_new.hashCode() : 0);
        result = 31 * result + (order != null ? order.hashCode() : 0);
        result = 31 * result + (fb_id != null ? fb_id.hashCode() : 0);
        result = 31 * result + (mv_id != null ? mv_id.hashCode() : 0);
        result = 31 * result + (du_id != null ? du_id.hashCode() : 0);
        result = 31 * result + (am_id != null ? am_id.hashCode() : 0);
        return result;
    }
}
