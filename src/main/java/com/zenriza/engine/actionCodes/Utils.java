package com.zenriza.engine.actionCodes;

import com.zenriza.engine.core.common.CommonUtils;

/**
 * Utils
 * 
 */
public class Utils extends CommonUtils {

}
