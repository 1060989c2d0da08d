/*
 * Modes AppPaths picks from -c; JUnitTest is the pre-parse default.
 */
package obrilia;

enum RunMode {
	TestParser, PrintCodeDataProblems, CreateMethodCache, PrintGlobalFunctionRelation, JUnitTest, ActiveFunctions, MostFunctions, AllFunctions, ActiveOrMostFunctions, FunctionPattern, ShowGui
}
