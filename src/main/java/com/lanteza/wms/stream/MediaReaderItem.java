package com.lanteza.wms.stream;

/**
 * MediaReaderItem: one media reader definition of the vhost (name = file extension it reads,
 * the reader class, content type and properties).
 */
public class MediaReaderItem extends ClassDefItem
{
	private String fileExtension = null;
	/**
	 * Stays 1 until setContentType is called.
	 */
	private int contentType = 1;

	public MediaReaderItem(String name, String baseClass)
	{
		super(name, baseClass);
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	public String toString()
	{
		// Space-separated dump of all fields; a null extension prints as "null".
		return getName() + " " + getBaseClass() + " " + fileExtension + " " + contentType + " " + getProperties();
	}
}
