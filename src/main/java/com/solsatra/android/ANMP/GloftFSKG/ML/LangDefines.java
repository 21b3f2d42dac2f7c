/*
 * Holds language index and ISO 639-2 code constants that detectPhoneLang uses to map the device
 * language to a game language index. Both "bra" and "por" map to LANG_BR_IDX, while the Korean
 * code is never matched there.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML;

public class LangDefines {

	static final int LANG_FR_IDX = 0;
	static final int LANG_DE_IDX = 1;
	static final int LANG_IT_IDX = 2;
	static final int LANG_SP_IDX = 3;
	static final int LANG_JP_IDX = 4;
	static final int LANG_EN_IDX = 5;
	static final int LANG_KR_IDX = 6;
	static final int LANG_BR_IDX = 7;

	static final String LANG_FR_STR = "fra";
	static final String LANG_DE_STR = "deu";
	static final String LANG_IT_STR = "ita";
	static final String LANG_SP_STR = "spa";
	static final String LANG_JP_STR = "jpn";
	static final String LANG_EN_STR = "eng";
	static final String LANG_BR_STR = "bra";
	static final String LANG_KR_STR = "kor";
	static final String LANG_PO_STR = "por";

}
