package com.autonavi.aps.api;

/**
 * Contract returned by APSFactory. Call onDestroy to unregister the Wi-Fi receiver and clear the
 * cached state.
 */
public interface IAPS 
{
	/**
	 * <font color="#26B940">设置许可证</font>
	 * @param stringLicence
	 */
	void setLicence(String stringLicence);
	
	/**
	 * <font color="#26B940">设置产品名称</font>
	 * @param stringProductName
	 */
	void setProductName(String stringProductName);
	
	/** 
   	* <font color="#26B940">释放监听与缓存的数据</font>
   	*/ 
	void onDestroy();
	
	/**
	 * <font color="#FF3955">获取当前位置</font>
	 * @return Location 定位信息，无结果时为null
	 * @throws Exception 请求或解析失败时抛出
	 */
	public Location getCurrentLocation(android.location.Location loc) throws Exception;
	
	/**
	 * <font color="#26B940">版本号</font>
	 * @return 版本号
	 */
	public String getVersion();
}
