/*
 * Splits one text instruction of the form type:model,id,func,attr rest into five string fields
 * when the object is built. For example, "AB:CD,1234,F1,A2 x" gives AB, CD, 1234, F1 and A2. The
 * getters and setters only read and replace those fields.
 */
package com.zalrevik.inner.pelvicfloor.bean;

/**
 * 指令解析实体类
 */
public class InstructParsBean {
    //设备类型码(头)
    private String deviceTypeCode;
    //设备型号码
    private String productCode;
    //设备编号
    private String productId;
    //功能指令
    private String funcIns;
    //属性指令
    private String attrIns;

    public InstructParsBean(String fm){
        try{
            // Input under 15 characters is not parsed, and every field stays null.
            if(fm.length()>=15){
                deviceTypeCode = fm.substring(0,fm.indexOf(":"));
                productCode = fm.substring(fm.indexOf(":")+1,fm.indexOf(","));
                // split on commas turns "AB:CD,1234,F1,A2 x" into four parts. Index 0 is the
                // type:model part that was already read, so the id is index 1.
                productId = fm.split("\\,")[1];
                funcIns = fm.split("\\,")[2];
                // The attribute ends at the first space of the fourth part. With no space there,
                // substring(0,-1) throws, so attrIns stays null while the earlier fields keep
                // their values.
                attrIns = fm.split("\\,")[3].substring(0,fm.split("\\,")[3].indexOf(" "));
            }
        }catch (Exception e){
            // A parse error is only printed. The object is still built, holding whichever fields
            // were set before the failure.
            e.printStackTrace();
        }
    }

    public String getDeviceTypeCode() {
        return deviceTypeCode;
    }

    public void setDeviceTypeCode(String deviceTypeCode) {
        this.deviceTypeCode = deviceTypeCode;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getFuncIns() {
        return funcIns;
    }

    public void setFuncIns(String funcIns) {
        this.funcIns = funcIns;
    }

    public String getAttrIns() {
        return attrIns;
    }

    public void setAttrIns(String attrIns) {
        this.attrIns = attrIns;
    }
}
