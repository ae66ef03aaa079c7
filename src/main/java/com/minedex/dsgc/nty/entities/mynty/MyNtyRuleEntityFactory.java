/*
 * Maps a rule type code to a new MyNtyRuleEntity implementation: "SE", "SLA" and "ALA" each select
 * one class, and any other value, including null, yields null.
 */
package com.minedex.dsgc.nty.entities.mynty;

import com.minedex.dsgc.nty.entities.mynty.impl.APISLANtyEntity;
import com.minedex.dsgc.nty.entities.mynty.impl.ServExceptionNtyEntity;
import com.minedex.dsgc.nty.entities.mynty.impl.ServSLANtyEntity;

public class MyNtyRuleEntityFactory {
	
	public static MyNtyRuleEntity getMyNtyRuleEntityInstance(String ruleType) {
		if("SE".equals(ruleType))
			return new ServExceptionNtyEntity();
		if("SLA".equals(ruleType))
			return new ServSLANtyEntity();
		if("ALA".equals(ruleType))
			return new APISLANtyEntity();
		return null;
	}
}
