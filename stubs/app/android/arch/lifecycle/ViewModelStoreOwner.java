/*
 * Stand-in: support library 28 calls android.arch.lifecycle 1.1.1, which no registry here serves;
 * this is the small working part of it that FragmentActivity, Fragment and LoaderManager use.
 */
package android.arch.lifecycle;

public interface ViewModelStoreOwner {

    ViewModelStore getViewModelStore();
}
