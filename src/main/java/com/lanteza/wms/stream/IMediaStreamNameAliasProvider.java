package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * IMediaStreamNameAliasProvider: maps the names players and media casters ask for to real stream names.
 */
public interface IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String name);
	public String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
