/*
 * Pairs a letter's code with the glyphs it takes in final, initial, medial and isolated position.
 */
package com.renrolia.arabic;

final class LetterForms
{
	public char letter;
	public char finalForm;
	public char initialForm;
	public char medialForm;
	public char isolatedForm;

	public LetterForms(char ltr, char fin, char ini, char med, char isol)
	{
		letter = ltr;
		finalForm = fin;
		initialForm = ini;
		medialForm = med;
		isolatedForm = isol;
	}
}
