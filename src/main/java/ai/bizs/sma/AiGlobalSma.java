/*
 * Holds String.format templates for logging received messages, matched error numbers and matched
 * configuration elements with their weights.
 */
package ai.bizs.sma;

public class AiGlobalSma {

	public static final String MSG_RECVD_TIPS		= "收到了如下报文:%s;请继续监控观察!";
	
	public static final String MSG_ERR_CNT_LOG	= "关联到%d条错误号{%s}";
	public static final String MSG_ERR_CAT_LOG	= "错误号:%s,权重:%d";
	
	public static final String MSG_CONF_CNT_LOG	= "关联到%d个配置元素{%s}";
	public static final String MSG_CONF_CAT_LOG	= "元素:%s,权重:%d";
	
}
