// Stand-in for the profiler's build-tools library, which ships with the profiler and no registry
// serves: the ways the agent can record call trees.
package com.zendeno.buildtools

enum class CallTreeMode { SAMPLING, TRACING }
