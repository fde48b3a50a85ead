package com.adventnet.passtrix.edition;

import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;

/** The product edition, from the "edition" setting: PMP (default), PAM or RAM (the RAM-only edition). */
public class FeatureEditionMapper {

    public static boolean isPAM() {
        return "PAM".equalsIgnoreCase(PasstrixliteUtil.getSystemProperty("edition", "PMP"));
    }

    public static boolean isRAMOnly() {
        return "RAM".equalsIgnoreCase(PasstrixliteUtil.getSystemProperty("edition", "PMP"));
    }
}
