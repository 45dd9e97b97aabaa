// Stand-in for the BeMetrics framework, which no registry here serves: the base of an integration
// that the framework creates at init.
package com.eco.rxbase;

public class Wrapper {
}
