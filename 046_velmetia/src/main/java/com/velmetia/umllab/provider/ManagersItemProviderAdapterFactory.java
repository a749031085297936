/*
 * Builds EMF.Edit item provider adapters for the managers model: createAdapter gives ModelSet
 * objects an item provider whose one child feature is the package's model-children reference, and
 * that provider passes changes to that feature on to listeners. The factory is composeable, so a
 * ComposedAdapterFactory parent can be set and decides getRootAdapterFactory. It is also a change
 * notifier, so a notification it fires reaches its own listeners and then the parent.
 */
package com.velmetia.umllab.provider;

import com.velmetia.umllab.managers.ManagersPackage;
import com.velmetia.umllab.managers.ModelSet;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.provider.EObjectItemProvider;
import org.eclipse.emf.edit.provider.ChangeNotifier;
import org.eclipse.emf.edit.provider.ComposeableAdapterFactory;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;

public class ManagersItemProviderAdapterFactory extends AdapterFactoryImpl implements ComposeableAdapterFactory, IChangeNotifier {
    /**
     * Null until setParentAdapterFactory is called; while null the factory is its own root and
     * fires only to its own listeners.
     */
    protected ComposedAdapterFactory parentAdapterFactory;
    protected ChangeNotifier changeNotifier = new ChangeNotifier();
    @Override
    public boolean isFactoryForType(Object object) {
        // Claims the managers package itself, any EcorePackage, and any Class that is
        // IStructuredItemContentProvider or a subtype of it; everything else goes to the base
        // class check.
        if (object == ManagersPackage.eINSTANCE) {
            return true;
        }

        if (object instanceof EcorePackage) {
            return true;
        }

        if (object instanceof Class<?>) {
            if (IStructuredItemContentProvider.class.isAssignableFrom((Class<?>) object)) {
                return true;
            }
        }

        return super.isFactoryForType(object);
    }

    @Override
    protected Adapter createAdapter(Notifier notifier) {
        // Only ModelSet notifiers get an adapter. Any other notifier gets null.
        if (notifier instanceof ModelSet) {
            return new EObjectItemProvider(this) {
                @Override
                protected Collection<? extends EStructuralFeature> getChildrenFeatures(Object object) {
                    // Built on the first call and reused afterwards, so the list always holds just
                    // the model-children reference.
                    if (childrenFeatures == null) {
                        childrenFeatures = new ArrayList<>();
                        childrenFeatures.add(ManagersPackage.eINSTANCE.getModelChildrenReference());
                    }
                    return childrenFeatures;
                }

                @Override
                public void notifyChanged(Notification notification) {
                    super.notifyChanged(notification);
                    // childrenFeatures stays null until getChildrenFeatures has run, so nothing is
                    // passed on before then; afterwards only changes to the model-children feature
                    // reach this provider's own fireNotifyChanged.
                    if (childrenFeatures != null && childrenFeatures.contains(notification.getFeature())) {
                        fireNotifyChanged(notification);
                    }
                }
            };
        }
        return null;
    }

    public ComposeableAdapterFactory getRootAdapterFactory() {
        // Walks up the parent chain: with no parent the result is this factory, otherwise it is
        // whatever the parent reports as its root.
        return (parentAdapterFactory == null) ? this : parentAdapterFactory.getRootAdapterFactory();
    }

    public void setParentAdapterFactory(ComposedAdapterFactory parentAdapterFactory) {
        this.parentAdapterFactory = parentAdapterFactory;
    }

    public void addListener(INotifyChangedListener notifyChangedListener) {
        changeNotifier.addListener(notifyChangedListener);
    }

    public void removeListener(INotifyChangedListener notifyChangedListener) {
        changeNotifier.removeListener(notifyChangedListener);
    }

    public void fireNotifyChanged(Notification notification) {
        // Own listeners are told first; the parent, when set, then passes the same notification to
        // its listeners.
        changeNotifier.fireNotifyChanged(notification);

        if (parentAdapterFactory != null) {
            parentAdapterFactory.fireNotifyChanged(notification);
        }
    }
}
