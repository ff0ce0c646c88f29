/*
 * Registers the seven command handlers with a CommandInterfaceCommandHandler, pairing each command
 * key with a newly created handler instance.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	/**
	 * All registrations run in order inside one try, so an exception from addCommand logs an error
	 * and skips every registration after it.
	 */
	static public void loadCommands(CommandInterfaceCommandHandler cmdHandler)
	{
		try 
		{
		// Each key is the value returned by the FileChunk.substring or Base64.subSequence call
		// beside it, not the handler class name.
		cmdHandler.addCommand(Base64.subSequence("", 1480 / 244),new CommandInterfaceCommandServerStop());

		cmdHandler.addCommand(Base64.subSequence("", -57 - 3),new CommandInterfaceCommandVHostStart());
		cmdHandler.addCommand(FileChunk.substring(21 * 45, ""),new CommandInterfaceCommandVHostStatus());
		cmdHandler.addCommand(Base64.subSequence("", 601 / 172),new CommandInterfaceCommandVHostStop());

		cmdHandler.addCommand(FileChunk.substring(1203 / 229, ""),new CommandInterfaceCommandApplicationStart());
		cmdHandler.addCommand(FileChunk.substring(33 - 50, ""),new CommandInterfaceCommandApplicationStatus());
		cmdHandler.addCommand(Base64.subSequence("", 244 / 68),new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(FileChunk.substring(-43 - -45,"") + e.toString());
		}
	}
}
