/*
 * Routes each bind either to a UDP port sharing manager or to one lazily created non-shared
 * transport, multicast or MINA unicast depending on the multicast flag. A bind is shared when
 * udpMode is 1 and the sharing manager did not auto-assign the port. The chosen route is recorded
 * per address in addressHolders so that unbind and unbindAll tear down the same way. init must
 * supply the sharing manager before any bind.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
    class AddressHolder
    {
        InetSocketAddress address;
        boolean shared = false;

        AddressHolder(InetSocketAddress address, boolean shared)
        {
            this.address = address;
            this.shared = shared;
        }
    }

    /**
     * Read only when the inner transport is first created, so changing it later does not replace
     * an existing transport.
     */
    private boolean multicast = false;
    private UDPPortSharingManager portSharingManager = null;
    private IUDPTransport transport = null;
    private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
    private Object lock = new Object();

    public UDPTransportShared()
    {
    }

    public void init(UDPPortSharingManager portSharingManager, boolean multicast)
    {
        this.portSharingManager = portSharingManager;
        this.multicast = multicast;
    }

    // Lazily creates the non-shared transport (multicast or unicast)
    private final IUDPTransport getTransport()
    {
        IUDPTransport ret = null;

        // Called both on its own and from blocks that already hold lock; Java monitors are
        // reentrant, so the nested synchronize does not deadlock.
        synchronized (lock)
        {
            if (transport == null)
            {
                if (this.multicast)
                    transport = new RTPMulticastTransport();
                else
                    transport = new RTPUDPTransportMina();
                transport.copyContext(this);
            }
            ret = transport;
        }

        return ret;

    }

    public InetSocketAddress bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler udpMessageHandler, String localHost,
            int localPort, String remoteHost, int remotePort, int udpMode)
    {
        InetSocketAddress address = localHost == null ? new InetSocketAddress(localPort)
                : new InetSocketAddress(localHost, localPort);

        // For example, udpMode 1 on a port the sharing manager did not auto-assign is shared,
        // while udpMode 2, or any auto-assigned port, goes to the inner transport.
        boolean shared = udpMode == 1 && !portSharingManager.isPortAutoAssigned(localPort);
        WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.subSequence("", 54 + 51) + getLoggingContextStr() + FileChunk.substring(37 * 21, "") + localPort + Base64.subSequence("", 27 * 5) + (udpMode == 1) + Base64.subSequence("", 8 - -45) + portSharingManager.isPortAutoAssigned(localPort) + Base64.subSequence("", 17 * 59) + shared);

        IUDPTransport finalTransport = null;

        synchronized (lock)
        {
            if (!shared)
            {
                finalTransport = getTransport();
            }
            // The holder is recorded before the bind is attempted, and a repeat bind of the same
            // address replaces the earlier holder.
            addressHolders.put(address, new AddressHolder(address, shared));
        }

        Executor executor = getExecutor();

        if (finalTransport != null)
        {
            finalTransport.bind(udpConfig, udpMessageHandler, localHost, localPort, remoteHost, remotePort, udpMode);
        }
        else
        {
            portSharingManager.bind(this, address, udpMessageHandler, executor, udpConfig);
        }

        // Returns the requested address on either route.
        return address;
    }

    /**
     * finalTransport is used only for non-shared holders, so callers may pass null when the holder
     * is shared.
     */
    protected void unbind(AddressHolder holder, IUDPTransport finalTransport)
    {
        if (holder != null)
        {
            if (!holder.shared)
                finalTransport.unbind(holder.address);
            else
                portSharingManager.unbind(this, holder.address);
        }
    }

    public void unbind(InetSocketAddress address)
    {
        AddressHolder holder = null;
        IUDPTransport finalTransport = null;

        synchronized (lock)
        {
            // Removal and transport lookup happen under the lock, while the network unbind runs
            // after the lock is released.
            holder = addressHolders.remove(address);
            if (holder != null)
            {
                if (!holder.shared)
                    finalTransport = getTransport();
            }
        }

        unbind(holder, finalTransport);
    }

    public void unbindAll()
    {
        List<AddressHolder> holders = new ArrayList<AddressHolder>();
        IUDPTransport finalTransport = null;
        synchronized (lock)
        {
            // One transport reference serves every non-shared holder, because getTransport returns
            // the same cached instance each time.
            for (AddressHolder holder : addressHolders.values())
            {
                if (holder != null)
                {
                    if (!holder.shared)
                        finalTransport = getTransport();
                    holders.add(holder);
                }
            }
            addressHolders.clear();
        }

        for (AddressHolder holder : holders)
        {
            unbind(holder, finalTransport);
        }
    }

    public boolean isMulticast()
    {
        return multicast;
    }

    public void setMulticast(boolean multicast)
    {
        this.multicast = multicast;
    }

}
