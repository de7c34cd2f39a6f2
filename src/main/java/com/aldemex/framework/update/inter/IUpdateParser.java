/*
 * Contract for turning a source string into UpdateInfo; parsing may throw any Exception.
 */
package com.aldemex.framework.update.inter;

import com.aldemex.framework.update.UpdateInfo;

public interface IUpdateParser {

    UpdateInfo parse(String src) throws Exception;
}
