/*
 * Carries one location answer as plain fields, each with a getter and a setter and no checks: the
 * result text, its reason rdesc, the centre cenx and ceny, a radius, and the city code,
 * description and area code of the place. Strings left unset stay null and numbers stay 0.
 */
package com.autonavi.aps.api;

/**
 * 定位结果
 */
public class Location 
{
	/**
	 * APSTest expects the text "true" here for a found location, so callers compare strings rather
	 * than read a boolean.
	 */
	private String result = null;
	private String rdesc = null;
	private double cenx = 0;
	private double ceny = 0;
	private double radius = 0;
	private String citycode = null;
	private String desc = null;
	private String adcode = null;

	public String getResult() 
	{
		return result;
	}

	public void setResult(String result) 
	{
		this.result = result;
	}

	public String getRdesc() 
	{
		return rdesc;
	}

	public void setRdesc(String rdesc) 
	{
		this.rdesc = rdesc;
	}

	public double getCenx() 
	{
		return cenx;
	}

	public void setCenx(double cenx) 
	{
		this.cenx = cenx;
	}

	public double getCeny() 
	{
		return ceny;
	}

	public void setCeny(double ceny) 
	{
		this.ceny = ceny;
	}

	public double getRadius() 
	{
		return radius;
	}

	public void setRadius(double radius) 
	{
		this.radius = radius;
	}

	public String getCitycode() 
	{
		return citycode;
	}

	public void setCitycode(String citycode) 
	{
		this.citycode = citycode;
	}

	public String getDesc() 
	{
		return desc;
	}

	public void setDesc(String desc) 
	{
		this.desc = desc;
	}

	public String getAdcode() 
	{
		return adcode;
	}

	public void setAdcode(String adcode) 
	{
		this.adcode = adcode;
	}
}
