/*
 * Callback applied to one View during a walk; visit returns the visitor to continue with.
 */
package cn.edu.belriza.apiminier.ui.visitor;

import android.view.View;

public interface UIVisitor {
	UIVisitor visit(View v);
}
