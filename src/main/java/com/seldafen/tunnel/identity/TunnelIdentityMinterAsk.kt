package com.seldafen.tunnel.identity

import com.seldafen.tunnel.ip.IpAsked
import com.seldafen.tunnel.ip.IpMint

/** An IP ask, resolved through the identity's mint. */
internal fun TunnelIdentity.ipAsker(mint: IpMint): suspend (String) -> IpAsked? = mint::ask
