@file:JvmName("MeshViewModelKt")

package com.seldafen.app.mesh

import com.seldafen.tunnel.mesh.TunnelMesh

/** Default repository for [MeshViewModel] when none is passed. */
fun defaultMeshRepository(): MeshRepository =
    if (TunnelMesh.buildCanRunMesh) TunnelMeshRepository else EmptyMeshRepository
