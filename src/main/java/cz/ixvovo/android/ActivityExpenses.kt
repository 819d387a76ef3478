/*
 * Shows the expenses screen by inflating its layout over the shared ActivityRoot setup.
 */
package cz.ixvovo.android

import android.os.Bundle

class ActivityExpenses : ActivityRoot()
{
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_expenses)
	}
}
