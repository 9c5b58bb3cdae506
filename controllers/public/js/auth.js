// Sign-up form: posts its fields by XHR to its action, which answers JSON. On "ok" the page goes
// to the app, on "unapproved" to the approval page; else each error is shown beside its field.
// The sign-in form stays a plain form post.
$(function () {
  $('form.signup-form').on('submit', function (event) {
    event.preventDefault();
    var form = $(this);
    form.find('.error').remove();
    $.ajax({ type: 'POST', url: form.attr('action'), data: form.serialize(), dataType: 'json' })
      .done(function (answer) {
        if (answer.status === 'ok') {
          window.location = '/';
        } else if (answer.status === 'unapproved') {
          window.location = '/unapproved';
        }
      })
      .fail(function (xhr) {
        var errors = (xhr.responseJSON && xhr.responseJSON.errors) || { '': ['Sign-up failed, please try again.'] };
        $.each(errors, function (field, messages) {
          var note = $('<p class="error"></p>').text(messages.join(' '));
          var input = form.find('[name="' + field + '"]');
          if (input.length) {
            input.after(note);
          } else {
            form.find('.form-intro').append(note);
          }
        });
      });
  });
});
