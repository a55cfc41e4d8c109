/*
 * Holds one parsed set of device capability values: each feature as an EFunctionStatus, an integer
 * screen type, and a group of integer tag fields, all read and written through plain getters and
 * setters. Nothing in the class fills these values itself; callers set them. Any flag left unset
 * keeps its UNSUPPORT default, and any tag stays 0. The only derived output is getScreenTypeDes,
 * which turns the numeric screen type into a label, and toString, which lists the feature flags
 * with that label.
 */
package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EFunctionStatus;

public class DeviceFunctionPackage5 {
    /**
     * Every status field starts as UNSUPPORT, so a feature whose setter is never called reports as
     * unsupported rather than as null.
     */
    private EFunctionStatus textImagePush = EFunctionStatus.UNSUPPORT;//图文推送功能
    private EFunctionStatus GSR = EFunctionStatus.UNSUPPORT;//皮电
    private EFunctionStatus safetyProtection = EFunctionStatus.UNSUPPORT;//安全守护
    /**
     * Raw code: getScreenTypeDes has labels only for 0 to 4, and any other value, negative or
     * larger, is shown the same as 0.
     */
    private int screenType = 0;//0 未知 1 无屏手环 2 戒指 3 方屏 4 圆屏
    private EFunctionStatus barometer = EFunctionStatus.UNSUPPORT;//气压计
    private EFunctionStatus touchICType = EFunctionStatus.UNSUPPORT;//触摸IC类型
    private EFunctionStatus newProductionTestProtocolTag = EFunctionStatus.UNSUPPORT;//新产测协议标识
    private EFunctionStatus pttControl = EFunctionStatus.UNSUPPORT;//PTT Control功能
    private EFunctionStatus sportStatus = EFunctionStatus.UNSUPPORT;//运动状态功能
    private EFunctionStatus remindEvent = EFunctionStatus.UNSUPPORT;//提醒事件功能
    private EFunctionStatus emotion = EFunctionStatus.UNSUPPORT;//情绪功能
    private EFunctionStatus healthLight = EFunctionStatus.UNSUPPORT;//健康灯
    private EFunctionStatus motor = EFunctionStatus.UNSUPPORT;//马达
    private EFunctionStatus wearHand = EFunctionStatus.UNSUPPORT;//左右手佩戴设置


    /**
     * The tag fields are plain ints defaulting to 0. This class only stores and returns them,
     * never checks them against the status fields, and toString leaves them out. Only ten features
     * have a tag; text-image push, GSR, safety protection and PTT control have none.
     */
    private int remindEventFeatureTag;//提醒事件功能位置
    private int sportsStatusFeatureTag;//运动状态功能位置
    private int emotionTag;//情绪功能位置
    private int screenTypeTag;//屏幕类型位置
    private int touchICTypeTag;//触摸IC类型位置
    /**
     * This is not the same field as newProductionTestProtocolTag above: this int tag is read
     * through getNewProductionProtocolTag, while the status is read through
     * getNewProductionTestProtocolTag.
     */
    private int newProductionProtocolTag;//新产测协议标识位置
    private int healthLightTag;//健康灯位置
    private int motorTag;//马达位置
    private int wearHandTag;//左右手佩戴位置
    private int barometerTag;//气压计开关位置

    public int getRemindEventFeatureTag() {
        return remindEventFeatureTag;
    }

    public void setRemindEventFeatureTag(int remindEventFeatureTag) {
        this.remindEventFeatureTag = remindEventFeatureTag;
    }

    public int getSportsStatusFeatureTag() {
        return sportsStatusFeatureTag;
    }

    public void setSportsStatusFeatureTag(int sportsStatusFeatureTag) {
        this.sportsStatusFeatureTag = sportsStatusFeatureTag;
    }

    public int getEmotionTag() {
        return emotionTag;
    }

    public void setEmotionTag(int emotionTag) {
        this.emotionTag = emotionTag;
    }

    public int getScreenTypeTag() {
        return screenTypeTag;
    }

    public void setScreenTypeTag(int screenTypeTag) {
        this.screenTypeTag = screenTypeTag;
    }

    public int getTouchICTypeTag() {
        return touchICTypeTag;
    }

    public void setTouchICTypeTag(int touchICTypeTag) {
        this.touchICTypeTag = touchICTypeTag;
    }

    public int getHealthLightTag() {
        return healthLightTag;
    }

    public void setHealthLightTag(int healthLightTag) {
        this.healthLightTag = healthLightTag;
    }

    public int getMotorTag() {
        return motorTag;
    }

    public void setMotorTag(int motorTag) {
        this.motorTag = motorTag;
    }

    public int getWearHandTag() {
        return wearHandTag;
    }

    public void setWearHandTag(int wearHandTag) {
        this.wearHandTag = wearHandTag;
    }

    public int getBarometerTag() {
        return barometerTag;
    }

    public void setBarometerTag(int barometerTag) {
        this.barometerTag = barometerTag;
    }

    public EFunctionStatus getTextImagePush() {
        return textImagePush;
    }

    /**
     * Setters store the argument as given with no null check; a null passed here replaces the
     * UNSUPPORT default, and toString then prints null for it.
     */
    public void setTextImagePush(EFunctionStatus textImagePush) {
        this.textImagePush = textImagePush;
    }

    public EFunctionStatus getGSR() {
        return GSR;
    }

    public void setGSR(EFunctionStatus GSR) {
        this.GSR = GSR;
    }

    public EFunctionStatus getSafetyProtection() {
        return safetyProtection;
    }

    public void setSafetyProtection(EFunctionStatus safetyProtection) {
        this.safetyProtection = safetyProtection;
    }

    /**
     * Returns the raw numeric code; use getScreenTypeDes for the text label.
     */
    public int getScreenType() {
        return screenType;
    }

    public void setScreenType(int screenType) {
        this.screenType = screenType;
    }

    public EFunctionStatus getBarometer() {
        return barometer;
    }

    public void setBarometer(EFunctionStatus barometer) {
        this.barometer = barometer;
    }

    public EFunctionStatus getTouchICType() {
        return touchICType;
    }

    public void setTouchICType(EFunctionStatus touchICType) {
        this.touchICType = touchICType;
    }

    public EFunctionStatus getPttControl() {
        return pttControl;
    }

    public void setPttControl(EFunctionStatus pttControl) {
        this.pttControl = pttControl;
    }

    public EFunctionStatus getRemindEvent() {
        return remindEvent;
    }

    public void setRemindEvent(EFunctionStatus remindEvent) {
        this.remindEvent = remindEvent;
    }

    public EFunctionStatus getEmotion() {
        return emotion;
    }

    public void setEmotion(EFunctionStatus emotion) {
        this.emotion = emotion;
    }

    public EFunctionStatus getHealthLight() {
        return healthLight;
    }

    public void setHealthLight(EFunctionStatus healthLight) {
        this.healthLight = healthLight;
    }

    public EFunctionStatus getMotor() {
        return motor;
    }

    public void setMotor(EFunctionStatus motor) {
        this.motor = motor;
    }

    public EFunctionStatus getWearHand() {
        return wearHand;
    }

    public void setWearHand(EFunctionStatus wearHand) {
        this.wearHand = wearHand;
    }

    public EFunctionStatus getSportStatus() {
        return sportStatus;
    }

    public void setSportStatus(EFunctionStatus sportStatus) {
        this.sportStatus = sportStatus;
    }

    public int getNewProductionProtocolTag() {
        return newProductionProtocolTag;
    }

    public void setNewProductionProtocolTag(int newProductionProtocolTag) {
        this.newProductionProtocolTag = newProductionProtocolTag;
    }

    public EFunctionStatus getNewProductionTestProtocolTag() {
        return newProductionTestProtocolTag;
    }

    public void setNewProductionTestProtocolTag(EFunctionStatus newProductionTestProtocolTag) {
        this.newProductionTestProtocolTag = newProductionTestProtocolTag;
    }

    /**
     * Builds the label with a switch over screenType, starting from the unknown label so that both
     * 0 and every unmatched code end there; for example, screenType 3 gives the square-screen
     * label and 7 gives the unknown one.
     */
    public String getScreenTypeDes() {
        String mScreenTypeDesc = "未知屏型";
        switch (screenType) {
            case 0:
                mScreenTypeDesc = "未知屏型";
                break;
            case 1:
                mScreenTypeDesc = "无屏手环";
                break;
            case 2:
                mScreenTypeDesc = "戒指";
                break;
            case 3:
                mScreenTypeDesc = "方屏";
                break;
            case 4:
                mScreenTypeDesc = "圆屏";
                break;
            default:
                mScreenTypeDesc = "未知屏型";
        }
        return mScreenTypeDesc;
    }

    @Override
    public String toString() {
        // Each feature is printed through EFunctionStatus's own string form, and the screen type
        // goes through getScreenTypeDes so it appears as a label, not a number; the raw screenType
        // and all tag fields are not included.
        return "设备功能第五包{" +
                "图文推送功能=" + textImagePush +
                "皮电=" + GSR +
                "安全守护=" + safetyProtection +
                "屏幕类型=" + getScreenTypeDes() +
                "气压计=" + barometer +
                "触摸IC类型=" + touchICType +
                "新产测协议标识=" + newProductionTestProtocolTag +
                "PTT控制功能=" + pttControl +
                "运动状态功能=" + sportStatus +
                "提醒事件功能=" + remindEvent +
                "情绪功能=" + emotion +
                "健康燈=" + healthLight +
                "马达=" + motor +
                "左右手佩戴设置=" + wearHand +
                '}';
    }
}
