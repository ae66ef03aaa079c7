// Stand-in for Oracle Service Bus' com.bea.wli.sb.services.dispatcher.QualityOfService.
package com.bea.wli.sb.services.dispatcher;

public enum QualityOfService {
    BEST_EFFORT, EXACTLY_ONCE
}
