/*
 * Contract for a cloneable encryption record that reports its type and serializes either to a new
 * array or into a caller's buffer.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo extends Cloneable
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public int serialize(byte[] buffer, int offset);
	public Object clone() throws CloneNotSupportedException;
}
