"ui";
// A UI script whose __onResume throws: the activity finishes and the error is printed.
//   mvn -q test-compile exec:exec -Dscript="examples/ui_resume_error.js 42"
const ui = require('ui');
const TextView = $java.use('android.widget.TextView');

ui.setMainActivity({
    __onCreate(savedInstanceState) {
        this.activity.super_onCreate(savedInstanceState);
        const text = new TextView(this.activity);
        text.setText('waiting for ' + Array.from(argv).join(' '));
        this.activity.setContentView(text);
    },
    __onResume() {
        throw new Error(`cannot resume with ${argv.length} argument(s)`);
    },
    __onDestroy() {
        console.log('destroyed, finishing:', this.activity.isFinishing());
        this.activity.super_onDestroy();
    },
});
