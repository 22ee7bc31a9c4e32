package com.mimeno.jcross.g;

import com.mimeno.views.TypeWriteTextView;

// Listener called when the type-writing of the title is finished.
class TypeWriteCallback implements TypeWriteTextView.TypeWriteListener {

    final TypeWriteStarter starter;

    TypeWriteCallback(TypeWriteStarter starter) {
        this.starter = starter;
    }

    @Override
    public void onFinished() {
        // The second text is started only once the first has finished typing.
        TypeWriteStarter typeWriteStarter = starter;
        typeWriteStarter.secondTitle.setTypeWriteText(typeWriteStarter.secondText);
    }

}
