"ui";
// A UI script: the activity shows a title computed from the arguments and a grid of squares.
//   mvn -q test-compile exec:exec -Dscript="examples/ui_grid.js 6 squares"
const ui = require('ui');
const LinearLayout = $java.use('android.widget.LinearLayout');
const TextView = $java.use('android.widget.TextView');
const GridLayoutManager = $java.use('androidx.recyclerview.widget.GridLayoutManager');
const ScriptGridView = $java.use('org.lormerex.autojspro.v8.api.ui.ScriptGridView');
const JsRecyclerViewAdapter = $java.use('org.lormerex.autojspro.v8.api.ui.JsRecyclerViewAdapter');

const [count = '6', name = 'items'] = Array.from(argv);
const items = Array.from({ length: Number(count) }, (_, i) => (i + 1) * (i + 1));

ui.setMainActivity({
    __onCreate(savedInstanceState) {
        const activity = this.activity;
        activity.super_onCreate(savedInstanceState);
        const layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        const title = new TextView(activity);
        const heading = `${items.length} ${name}, sum ${items.reduce((a, b) => a + b, 0)}`;
        console.log(heading);
        title.setText(heading);
        layout.addView(title);
        this.grid = new ScriptGridView(activity);
        this.grid.setLayoutManager(new GridLayoutManager(activity, 3));
        this.grid.setAdapter(new JsRecyclerViewAdapter({
            getItemCount: () => items.length,
            onCreateItemView: (parent, type) => new TextView(parent.getContext()),
            onBindItemView: (holder, view, type, position) => view.setText(`#${position + 1}: ${items[position]}`),
        }));
        layout.addView(this.grid);
        activity.setContentView(layout);
    },
    __onResume() {
        this.activity.super_onResume();
        // once the grid is laid out: report what it shows, then close (the script then ends)
        const check = setInterval(() => {
            if (this.grid.getChildCount() === 0) return;
            clearInterval(check);
            console.log(`grid shows ${this.grid.getChildCount()} of ${items.length} items, first "${this.grid.getChildAt(0).getText()}"`);
            this.activity.finish();
        }, 100);
    },
});
